/*
 * JPA entity for one QUOTA_RESERVATION row, keyed by a caller-supplied reservation id and tied to
 * a quota subject through the subject's GUID and creation date. of() builds new reservations and
 * fills both the read-only association and the two writable key columns from the same subject, so
 * they agree when the row is inserted. The reserved amounts are separate ReservationRecord rows
 * that carry the same reservation id as a plain column.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An open quota reservation of a quota subject; its reserved amounts are the {@link ReservationRecord}s.
 */
@Entity
@Table(name = "QUOTA_RESERVATION")
class QuotaReservation {

    @Id
    @Column(name = "RESERVATION_ID")
    private String reservationId;

    // Read-only association; the join columns are written through quotaSubjectGuid and quotaSubjectCreationDate.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
    })
    private QuotaSubject quotaSubject;

    @Column(name = "QUOTA_SUBJECT_GUID", nullable = false)
    private String quotaSubjectGuid;

    @Column(name = "QUOTA_SUBJECT_CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime quotaSubjectCreationDate;

    @Column(name = "USER_ID")
    private String userId;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Set once in of() from the current time in the JVM's default zone, and no setter changes it.
     */
    @Column(name = "CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime creationDate;

    /**
     * No-argument constructor used by the persistence provider when loading rows.
     */
    protected QuotaReservation() {
    }

    /**
     * Dereferences quotaSubject at once, so a null subject fails with NullPointerException. userId
     * and description may be null, as their columns allow.
     */
    static QuotaReservation of(String reservationId, QuotaSubject quotaSubject, String userId, String description) {
        QuotaReservation reservation = new QuotaReservation();
        reservation.reservationId = reservationId;
        reservation.quotaSubject = quotaSubject;
        reservation.quotaSubjectGuid = quotaSubject.getGuid();
        reservation.quotaSubjectCreationDate = quotaSubject.getCreationDate();
        reservation.userId = userId;
        reservation.description = description;
        reservation.creationDate = ZonedDateTime.now();
        return reservation;
    }

    String getReservationId() {
        return reservationId;
    }

    QuotaSubject getQuotaSubject() {
        return quotaSubject;
    }

    String getUserId() {
        return userId;
    }
}
