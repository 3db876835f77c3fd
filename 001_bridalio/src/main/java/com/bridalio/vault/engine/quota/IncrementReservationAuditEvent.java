/*
 * Audit entity for incrementing an existing quota reservation. It holds reservation, request and
 * user ids, a description and a payload of selectors with their affected quotas. Unlike the
 * creation event it has no quota subject columns. Id and UTC timestamp come from QuotaAuditEvent.
 */
package com.bridalio.vault.engine.quota;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The entity for logging an increment of a quota reservation.
 */
@Entity
@Table(name = "INCREMENT_RESERVATION_AUDIT_EVENT")
class IncrementReservationAuditEvent extends QuotaAuditEvent {

    @Column(name = "RESERVATION_ID")
    private String reservationId;

    @Column(name = "REQUEST_ID")
    private String requestId;

    @Column(name = "USER_ID")
    private String userId;

    /**
     * Mapped by the same QuotaOperationPayloadUserType as the creation event, so both PAYLOAD
     * columns share one format.
     */
    @Type(type = "com.bridalio.vault.engine.quota.QuotaOperationPayloadUserType")
    @Column(name = "PAYLOAD")
    private QuotaOperationAuditPayload payload;

    @Column(name = "DESCRIPTION")
    private String description;

    static IncrementReservationAuditEvent of(String reservationId,
                                             String requestId,
                                             String userId,
                                             QuotaOperationAuditPayload payload,
                                             String description) {
        IncrementReservationAuditEvent event = new IncrementReservationAuditEvent();
        event.reservationId = reservationId;
        event.requestId = requestId;
        event.userId = userId;
        event.payload = payload;
        event.description = description;
        return event;
    }

    QuotaOperationAuditPayload getPayload() {
        return payload;
    }

    String getDescription() {
        return description;
    }
}
