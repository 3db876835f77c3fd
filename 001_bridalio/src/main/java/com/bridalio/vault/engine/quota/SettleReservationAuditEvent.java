/*
 * Audit record of a quota settlement: who settled which reservation, the operation payload, a
 * description and the quota subject it applied to. The static factory fills every field, while
 * OneStepTransactionEvent fills the same fields through the public setters. The subject
 * association is read-only, so its join columns are written through the GUID and creation-date
 * fields, both declared non-null. Equality uses only reservation id, payload and description.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Type;

/**
 * The entity for logging quota settlement operation.
 */
@Entity
class SettleReservationAuditEvent extends QuotaAuditEvent {

    @Column(name = "USER_ID")
    protected String userId;

    @Column(name = "RESERVATION_ID")
    protected String reservationId;

    /**
     * Persisted through the custom Hibernate user type named here, which maps the payload object
     * to the PAYLOAD column.
     */
    @Type(type = "com.bridalio.vault.engine.quota.QuotaOperationPayloadUserType")
    @Column(name = "PAYLOAD")
    protected QuotaOperationAuditPayload payload;

    @Column(name = "DESCRIPTION")
    protected String description;

    // Read-only association; the join columns are written through quotaSubjectGuid and quotaSubjectCreationDate.
    @OneToOne
    @JoinColumns({
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
    })
    protected QuotaSubject quotaSubject;

    @Column(name = "QUOTA_SUBJECT_GUID", nullable = false)
    protected String quotaSubjectGuid;

    /**
     * Together with the GUID it forms the two-column key the association joins on, so a subject is
     * matched by both GUID and creation date.
     */
    @Column(name = "QUOTA_SUBJECT_CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    protected ZonedDateTime quotaSubjectCreationDate;

    static SettleReservationAuditEvent of(QuotaSubject quotaSubject,
                                          String userId,
                                          String reservationId,
                                          QuotaOperationAuditPayload payload,
                                          String description) {

        final SettleReservationAuditEvent event = new SettleReservationAuditEvent();
        // Sets the association and its two key columns from the same subject so the loaded and
        // persisted views agree; quotaSubject must not be null here.
        event.quotaSubject = quotaSubject;
        event.quotaSubjectGuid = quotaSubject.getGuid();
        event.quotaSubjectCreationDate = quotaSubject.getCreationDate();
        event.reservationId = reservationId;
        event.payload = payload;
        event.description = description;
        event.userId = userId;
        return event;
    }

    String getReservationId() {
        return reservationId;
    }

    String getDescription() {
        return description;
    }

    QuotaOperationAuditPayload getPayload() {
        return payload;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public void setPayload(QuotaOperationAuditPayload payload) {
        this.payload = payload;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuotaSubject(QuotaSubject quotaSubject) {
        this.quotaSubject = quotaSubject;
    }

    public void setQuotaSubjectGuid(String quotaSubjectGuid) {
        this.quotaSubjectGuid = quotaSubjectGuid;
    }

    public void setQuotaSubjectCreationDate(ZonedDateTime quotaSubjectCreationDate) {
        this.quotaSubjectCreationDate = quotaSubjectCreationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a OneStepTransactionEvent never equals a plain
        // settlement event with identical values.
        if (o == null || getClass() != o.getClass()) return false;

        SettleReservationAuditEvent that = (SettleReservationAuditEvent) o;

        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (payload != null ? !payload.equals(that.payload) : that.payload != null) return false;
        // reservationId is used without a null check here and in hashCode, so both methods expect
        // it to be set.
        if (!reservationId.equals(that.reservationId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with factor 31, so equal events get equal hash
        // codes; a null payload or description adds 0.
        int result = reservationId.hashCode();
        result = 31 * result + (payload != null ? payload.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
