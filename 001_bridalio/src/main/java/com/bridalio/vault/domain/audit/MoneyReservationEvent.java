/*
 * Records money held back on a customer's accounts for an API user's transaction, split into a
 * virtual and a personal part. It is not a CustomerMoneyAccountEvent, so it has no balance change
 * or final balances and does not appear among the balance-history rows. A cancellation event can
 * later point to it and copy its reservation id.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.joda.time.DateTime;

@Entity
@DiscriminatorValue("MONEY_RESERVATION")
public class MoneyReservationEvent extends TransactionEvent {

    @Column(name = "USER_ID")
    private String userId;

    // the reservation id given by the API user
    @Column(name = "RESERVATION_ID")
    private String reservationId;

    @Column(name = "VIRTUAL_AMOUNT")
    private BigDecimal virtualAmount;

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    public static MoneyReservationEvent of(Customer customer, String userId, ApiUser merchantAccount, String transactionId,
                                           String reservationId, BigDecimal virtualAmount, BigDecimal personalAmount,
                                           DateTime date, String description) {
        MoneyReservationEvent event = new MoneyReservationEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setTransactionId(transactionId);
        event.setDate(date);
        event.setDescription(description);
        event.userId = userId;
        event.reservationId = reservationId;
        event.virtualAmount = virtualAmount;
        event.personalAmount = personalAmount;
        return event;
    }

    /**
     * Sums the two parts: 15 virtual plus 5 personal gives 20. Both parts must be non-null, or
     * this throws NullPointerException.
     */
    public BigDecimal getAmount() {
        return virtualAmount.add(personalAmount);
    }

    /**
     * ReservationCancellationEvent.of copies this value into its own column.
     */
    public String getReservationId() {
        return reservationId;
    }
}
