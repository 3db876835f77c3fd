/*
 * Persists a reset of a customer's virtual balance at a merchant to a given amount as a balance
 * event stored under the BALANCE_RESET discriminator. The static factory fills every common field
 * through the inherited init, and both the type and the default description come from the
 * read-only type field.
 */
package com.bridalio.vault.domain.balancemanagement;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.joda.time.DateTime;

/**
 * The virtual balance set to an amount; the final balances are filled in after the debts have been settled.
 */
@Entity
@DiscriminatorValue("BALANCE_RESET")
public class BalanceResetEvent extends BalanceEvent {

    /**
     * Mapped onto the discriminator column but never written, so the stored value comes from the
     * DiscriminatorValue; the initializer only gives new instances their type before any load.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.BALANCE_RESET;

    public static BalanceResetEvent of(Customer customer, ApiUser merchantAccount, BigDecimal amount, BigDecimal balanceChange,
                                       String requestId, String description, DateTime date) {
        BalanceResetEvent event = new BalanceResetEvent();
        event.init(customer, merchantAccount, requestId, description, date, amount, balanceChange);
        return event;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
