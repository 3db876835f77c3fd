/*
 * Stores one key and value pair of request metadata, linked to a quota audit event in its own
 * table. Instances are built only through the static factory; the no-argument constructor exists
 * for the persistence provider.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.engine.quota.QuotaAuditEvent;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One entry of the request metadata stored along with a quota audit event.
 */
@Entity
@Table(name = "QUOTA_EVENT_METADATA")
public class QuotaEventMetadata {

    @Id
    @GeneratedValue(generator = "QUOTA_EVENT_METADATA_SEQUENCE")
    @SequenceGenerator(name = "QUOTA_EVENT_METADATA_SEQUENCE", sequenceName = "QUOTA_EVENT_METADATA_SEQUENCE")
    private Long id;

    /**
     * Required link, so every metadata row must belong to a saved quota audit event.
     */
    @ManyToOne
    @JoinColumn(name = "QUOTA_AUDIT_EVENT_ID", nullable = false)
    private QuotaAuditEvent event;

    @Column(name = "METADATA_KEY")
    private String key;

    @Column(name = "METADATA_VALUE")
    private String value;

    /**
     * Kept protected so that JPA can instantiate the entity while application code goes through
     * of.
     */
    protected QuotaEventMetadata() {
    }

    /**
     * Neither the key nor the value is checked, so null or duplicate keys for one event are stored
     * as given.
     */
    public static QuotaEventMetadata of(QuotaAuditEvent event, String key, String value) {
        QuotaEventMetadata metadata = new QuotaEventMetadata();
        metadata.event = event;
        metadata.key = key;
        metadata.value = value;
        return metadata;
    }
}
