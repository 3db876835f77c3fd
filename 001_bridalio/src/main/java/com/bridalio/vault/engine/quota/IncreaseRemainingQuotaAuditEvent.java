/*
 * Audit entity for raising the remaining quota of one quota subject on one quota: which subject,
 * which quota GUID, by how much and in which request. Its BigInteger amount matches the type taken
 * by QuotaConsumptionCounter.increaseQuotaBy. There, adding 5 to an increase of 0 turns getValue
 * from consumption c into c - 5, leaving 5 more remaining. Id and UTC timestamp come from
 * QuotaAuditEvent.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import java.math.BigInteger;
import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The entity for logging an increase of the remaining quota of a quota subject.
 */
@Entity
@Table(name = "INCREASE_REMAINING_QUOTA_AUDIT_EVENT")
class IncreaseRemainingQuotaAuditEvent extends QuotaAuditEvent {

    @Column(name = "REQUEST_ID")
    private String requestId;

    /**
     * Identifies the quota by its GUID as a plain column, not as an association.
     */
    @Column(name = "QUOTA_GUID")
    private String quotaGuid;

    /**
     * Stored as given; this class does not check its sign or range.
     */
    @Column(name = "AMOUNT")
    private BigInteger amount;

    @Column(name = "DESCRIPTION")
    private String description;

    // Read-only association; the join columns are written through quotaSubjectGuid and quotaSubjectCreationDate.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
    })
    private QuotaSubject quotaSubject;

    /**
     * Non-null, like the creation date below, so every event must name a subject; of copies both
     * from that subject.
     */
    @Column(name = "QUOTA_SUBJECT_GUID", nullable = false)
    private String quotaSubjectGuid;

    @Column(name = "QUOTA_SUBJECT_CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime quotaSubjectCreationDate;

    /**
     * Throws a NullPointerException if quotaSubject is null, because its GUID and creation date
     * are read before anything is returned.
     */
    static IncreaseRemainingQuotaAuditEvent of(QuotaSubject quotaSubject,
                                               String quotaGuid,
                                               BigInteger amount,
                                               String requestId,
                                               String description) {
        IncreaseRemainingQuotaAuditEvent event = new IncreaseRemainingQuotaAuditEvent();
        event.quotaSubject = quotaSubject;
        event.quotaSubjectGuid = quotaSubject.getGuid();
        event.quotaSubjectCreationDate = quotaSubject.getCreationDate();
        event.quotaGuid = quotaGuid;
        event.amount = amount;
        event.requestId = requestId;
        event.description = description;
        return event;
    }

    QuotaSubject getQuotaSubject() {
        return quotaSubject;
    }

    String getQuotaGuid() {
        return quotaGuid;
    }

    BigInteger getAmount() {
        return amount;
    }

    String getDescription() {
        return description;
    }
}
