/*
 * Root entity of every audit event. All subclasses share the AUDIT_EVENT table, and the
 * DISCRIMINATOR column tells them apart. Each row takes its id from AUDIT_EVENT_SEQUENCE when
 * saved, and its date from setDate.
 */
package com.bridalio.vault.domain.audit;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * The root of all audited money operations; the subclasses share one table and are told apart by DISCRIMINATOR.
 */
@Entity
@Table(name = "AUDIT_EVENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DISCRIMINATOR", length = 50)
public abstract class AuditEvent {

    /**
     * The persistence provider fills this from the sequence on persist; with no setter, it stays
     * null until the event is saved.
     */
    @Id
    @GeneratedValue(generator = "AUDIT_EVENT_SEQUENCE")
    @SequenceGenerator(name = "AUDIT_EVENT_SEQUENCE", sequenceName = "AUDIT_EVENT_SEQUENCE")
    private Long id;

    /**
     * The column is not nullable, so setDate must be called before the event is saved; the
     * subclasses' factories do this.
     */
    @Column(name = "EVENT_DATE", nullable = false)
    private DateTime date;

    public Long getId() {
        return id;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }
}
