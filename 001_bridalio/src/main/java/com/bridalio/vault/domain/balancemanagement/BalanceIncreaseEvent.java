/*
 * Builds audit entities that record an increase of a customer's balance, stored with the
 * BALANCE_INCREASE discriminator. The cash-desk factory reuses the API-user factory with a null
 * request ID, then sets the operator and cash desk. Both paths store the final personal and
 * virtual balances passed in rather than computing them here.
 */
package com.bridalio.vault.domain.balancemanagement;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.joda.time.DateTime;

@Entity
@DiscriminatorValue("BALANCE_INCREASE")
public class BalanceIncreaseEvent extends BalanceEvent {

    /**
     * Mirrors the discriminator column without writing it, since it is neither insertable nor
     * updatable; the initializer lets getType and getDefaultDescription work on a new, unsaved
     * event.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.BALANCE_INCREASE;

    // done at a cash desk
    public static BalanceIncreaseEvent of(Customer customer, ApiUser merchantAccount, BigDecimal amount,
            BigDecimal personalAccountBalance, BigDecimal virtualBalance, CashDeskOperator operator, CashDesk cashDesk,
            String description, DateTime date) {
        BalanceIncreaseEvent event = of(customer, merchantAccount, amount, personalAccountBalance, virtualBalance,
                null, description, date);
        event.setOperator(operator);
        event.setCashDesk(cashDesk);
        return event;
    }

    // requested by the API user
    public static BalanceIncreaseEvent of(Customer customer, ApiUser merchantAccount, BigDecimal amount,
            BigDecimal personalAccountBalance, BigDecimal virtualBalance, String requestId, String description,
            DateTime date) {
        BalanceIncreaseEvent event = new BalanceIncreaseEvent();
        // Both amounts passed to init equal the given amount, e.g. 10 gives 10 and 10, where a
        // decrease passes -10 as the second.
        event.init(customer, merchantAccount, requestId, description, date, amount, amount);
        event.setFinalPersonalBalance(personalAccountBalance);
        event.setFinalVirtualBalance(virtualBalance);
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
