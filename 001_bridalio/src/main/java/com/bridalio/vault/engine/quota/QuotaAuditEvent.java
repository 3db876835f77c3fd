package com.bridalio.vault.engine.quota;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;

/**
 * Root of the entities logging quota operations. Each kind of event has its own table (the columns that are
 * mandatory differ), queries on this class see all of them.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class QuotaAuditEvent {

    @Id
    @GeneratedValue(generator = "QUOTA_AUDIT_EVENT_SEQUENCE")
    @SequenceGenerator(name = "QUOTA_AUDIT_EVENT_SEQUENCE", sequenceName = "QUOTA_AUDIT_EVENT_SEQUENCE")
    private Long id;

    // UTC wall-clock time
    @Column(name = "DATE", nullable = false)
    private LocalDateTime date = LocalDateTime.now(ZoneOffset.UTC);

    LocalDateTime getDate() {
        return date;
    }
}
