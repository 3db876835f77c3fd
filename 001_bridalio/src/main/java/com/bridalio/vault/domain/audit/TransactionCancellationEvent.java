/*
 * Records the cancellation of an API user's transaction. The factory takes the customer, merchant,
 * date, description and transaction id from the caller. It also stores the user id in its own
 * column.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.joda.time.DateTime;

@Entity
@DiscriminatorValue("TRANSACTION_CANCELLATION")
public class TransactionCancellationEvent extends TransactionEvent {

    /**
     * Shares the USER_ID column with the settlement and reservation events in the single table.
     */
    @Column(name = "USER_ID")
    private String userId;

    public static TransactionCancellationEvent of(Customer customer, String userId, ApiUser merchantAccount, DateTime date,
                                                  String description, String transactionId) {
        TransactionCancellationEvent event = new TransactionCancellationEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setDate(date);
        event.setDescription(description);
        event.setTransactionId(transactionId);
        event.userId = userId;
        return event;
    }
}
