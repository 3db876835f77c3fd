/*
 * Records the cancellation of a money reservation. The factory copies the customer, merchant and
 * transaction id from the reservation event. It links the event back to the reservation and copies
 * its reservation id. It also stores who requested the cancellation. The date and description come
 * from the caller.
 */
package com.bridalio.vault.domain.audit;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

@Entity
@DiscriminatorValue("RESERVATION_CANCELLATION")
public class ReservationCancellationEvent extends TransactionEvent {

    // the reservation this event cancelled
    @ManyToOne
    @JoinColumn(name = "MONEY_RESERVATION_EVENT_ID")
    private MoneyReservationEvent reservationEvent;

    @Column(name = "RESERVATION_ID")
    private String reservationId;

    /**
     * Stored by enum name, so renaming a ReservationCancellationRequester constant breaks the rows
     * already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "REQUESTER")
    private ReservationCancellationRequester requester;

    public static ReservationCancellationEvent of(MoneyReservationEvent reservationEvent, DateTime date, String description,
                                                  ReservationCancellationRequester requester) {
        ReservationCancellationEvent event = new ReservationCancellationEvent();
        // The reservation event must not be null; every identity field of the cancellation is read
        // from it.
        event.setCustomer(reservationEvent.getCustomer());
        event.setMerchantAccount(reservationEvent.getMerchantAccount());
        event.setTransactionId(reservationEvent.getTransactionId());
        event.setDate(date);
        event.setDescription(description);
        event.reservationEvent = reservationEvent;
        // Kept in this row's own column next to the link, so a lookup by reservation id needs no
        // join.
        event.reservationId = reservationEvent.getReservationId();
        event.requester = requester;
        return event;
    }
}
