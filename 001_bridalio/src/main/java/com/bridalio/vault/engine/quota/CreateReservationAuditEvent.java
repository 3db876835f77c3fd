/*
 * Audit entity for creating a quota reservation. It records reservation and request ids, the user,
 * the quota subject and a payload of the selectors with their affected quotas. It is built through
 * of, which fills both the read-only quotaSubject association and the two columns that actually
 * write the subject's key. Id and UTC timestamp come from QuotaAuditEvent.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The entity for logging creation of a quota reservation.
 */
@Entity
@Table(name = "CREATE_RESERVATION_AUDIT_EVENT")
class CreateReservationAuditEvent extends QuotaAuditEvent {

    @Column(name = "RESERVATION_ID")
    private String reservationId;

    @Column(name = "REQUEST_ID")
    private String requestId;

    @Column(name = "USER_ID")
    private String userId;

    /**
     * Converted to and from the PAYLOAD column by QuotaOperationPayloadUserType. The payload's
     * equals compares its results list in order.
     */
    @Type(type = "com.bridalio.vault.engine.quota.QuotaOperationPayloadUserType")
    @Column(name = "PAYLOAD")
    private QuotaOperationAuditPayload payload;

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
     * Together with the creation date this forms the referenced subject's key (GUID,
     * CREATION_DATE). Both columns are non-null, so an event cannot be saved without a subject.
     */
    @Column(name = "QUOTA_SUBJECT_GUID", nullable = false)
    private String quotaSubjectGuid;

    @Column(name = "QUOTA_SUBJECT_CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime quotaSubjectCreationDate;

    /**
     * quotaSubject must be non-null because its GUID and creation date are read immediately.
     * Copying them here keeps the written columns and the in-memory association pointing at the
     * same subject.
     */
    static CreateReservationAuditEvent of(String reservationId,
                                          String requestId,
                                          QuotaSubject quotaSubject,
                                          String userId,
                                          QuotaOperationAuditPayload payload,
                                          String description) {
        CreateReservationAuditEvent event = new CreateReservationAuditEvent();
        event.reservationId = reservationId;
        event.requestId = requestId;
        event.quotaSubject = quotaSubject;
        event.quotaSubjectGuid = quotaSubject.getGuid();
        event.quotaSubjectCreationDate = quotaSubject.getCreationDate();
        event.userId = userId;
        event.payload = payload;
        event.description = description;
        return event;
    }

    QuotaSubject getQuotaSubject() {
        return quotaSubject;
    }

    QuotaOperationAuditPayload getPayload() {
        return payload;
    }

    String getDescription() {
        return description;
    }
}
