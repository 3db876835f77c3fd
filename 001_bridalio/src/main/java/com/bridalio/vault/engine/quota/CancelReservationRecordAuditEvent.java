/*
 * Audit entity for cancelling the reservation records of one request within a reservation,
 * identified by reservation id and request id with no user column. It is built through of, and its
 * id and UTC construction timestamp come from QuotaAuditEvent. Of its own fields, only the
 * description has a getter.
 */
package com.bridalio.vault.engine.quota;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The entity for logging cancellation of the reservation records of one request of a quota reservation.
 */
@Entity
@Table(name = "CANCEL_RESERVATION_RECORD_AUDIT_EVENT")
class CancelReservationRecordAuditEvent extends QuotaAuditEvent {

    @Column(name = "RESERVATION_ID")
    private String reservationId;

    @Column(name = "REQUEST_ID")
    private String requestId;

    @Column(name = "DESCRIPTION")
    private String description;

    static CancelReservationRecordAuditEvent of(String reservationId, String requestId, String description) {
        CancelReservationRecordAuditEvent event = new CancelReservationRecordAuditEvent();
        event.reservationId = reservationId;
        event.requestId = requestId;
        event.description = description;
        return event;
    }

    String getDescription() {
        return description;
    }
}
