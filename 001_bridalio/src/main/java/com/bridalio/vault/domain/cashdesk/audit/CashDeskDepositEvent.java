/*
 * Records cash taken at a desk and credited to a customer's personal account, acting as both a
 * cash desk event and a customer money account event. The static factory sets the shared desk
 * fields through the private constructor, then the customer, the balance change and the final
 * personal balance, which the caller supplies already computed.
 */
package com.bridalio.vault.domain.cashdesk.audit;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * Cash deposited at a cash desk to a customer's personal account.
 */
@Entity
@DiscriminatorValue("CASH_DESK_DEPOSIT")
public class CashDeskDepositEvent extends CashDeskEvent implements CustomerMoneyAccountEvent {

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    /**
     * Set equal to the deposited amount, so a deposit of 20 is a change of +20; the withdrawal
     * event stores the negated amount instead.
     */
    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    /**
     * Read from the shared discriminator column and never written, so it agrees with the
     * CASH_DESK_DEPOSIT DiscriminatorValue; the initializer covers instances not yet loaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.CASH_DESK_DEPOSIT;

    protected CashDeskDepositEvent() {
    }

    /**
     * Private, leaving the factory as the only public way to build a deposit.
     */
    private CashDeskDepositEvent(CashDesk cashDesk, CashDeskOperator operator, DateTime date, BigDecimal amount) {
        super(CashDeskEventType.CASH_DESK_DEPOSIT, cashDesk, operator, date, amount);
    }

    public static CashDeskDepositEvent of(CashDesk cashDesk, CashDeskOperator operator, DateTime date, BigDecimal amount,
                                          BigDecimal finalPersonalBalance, Customer customer) {
        CashDeskDepositEvent event = new CashDeskDepositEvent(cashDesk, operator, date, amount);
        event.customer = customer;
        event.balanceChange = amount;
        event.finalPersonalBalance = finalPersonalBalance;
        return event;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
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
