/*
 * Audit entity for cancelling a quota reservation, stored in its own table and built through of
 * with the user, reservation id and description. Its id and UTC timestamp come from
 * QuotaAuditEvent; the timestamp is taken when the object is constructed, not when it is saved.
 */
package com.bridalio.vault.engine.quota;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The entity for logging cancellation of a quota reservation.
 */
@Entity
@Table(name = "CANCEL_RESERVATION_AUDIT_EVENT")
class CancelReservationAuditEvent extends QuotaAuditEvent {

    @Column(name = "USER_ID")
    private String userId;

    @Column(name = "RESERVATION_ID")
    private String reservationId;

    @Column(name = "DESCRIPTION")
    private String description;

    static CancelReservationAuditEvent of(String userId, String reservationId, String description) {
        CancelReservationAuditEvent event = new CancelReservationAuditEvent();
        event.userId = userId;
        event.reservationId = reservationId;
        event.description = description;
        return event;
    }

    String getDescription() {
        return description;
    }
}
