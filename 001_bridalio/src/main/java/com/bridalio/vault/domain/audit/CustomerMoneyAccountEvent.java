package com.bridalio.vault.domain.audit;

import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * An audit event that changed (or recorded) the balance of a customer's accounts; the rows of the customer's history.
 */
public interface CustomerMoneyAccountEvent {

    Long getId();

    DateTime getDate();

    Customer getCustomer();

    CustomerMoneyAccountEventType getType();

    BigDecimal getBalanceChange();

    BigDecimal getFinalPersonalBalance();

    // the message id of the text CustomerMoneyEventDescriber fills with the event's values
    String getDefaultDescription();
}
