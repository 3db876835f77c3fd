/*
 * Records cash paid out at a desk from a customer's personal account, acting as both a cash desk
 * event and a customer money account event. The desk amount stays positive while the account's
 * balance change is stored negated, and the rounding the caller applied is kept beside them. The
 * final personal balance is supplied by the caller already computed.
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
 * Cash paid out at a cash desk from a customer's personal account. The amount is the withdrawn (rounded) amount,
 * rounding the difference the rounding made.
 */
@Entity
@DiscriminatorValue("CASH_DESK_WITHDRAWAL")
public class CashDeskWithdrawalEvent extends CashDeskEvent implements CustomerMoneyAccountEvent {

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    /**
     * Stored as the caller gives it; this class neither computes it nor applies it to the amount.
     */
    @Column(name = "ROUNDING")
    private BigDecimal rounding;

    /**
     * Read-only discriminator mapping, matching the CASH_DESK_WITHDRAWAL DiscriminatorValue; the
     * initializer covers new instances.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.CASH_DESK_WITHDRAWAL;

    protected CashDeskWithdrawalEvent() {
    }

    /**
     * Private; the factory is the public way to build a withdrawal.
     */
    private CashDeskWithdrawalEvent(CashDesk cashDesk, CashDeskOperator operator, DateTime date, BigDecimal amount) {
        super(CashDeskEventType.CASH_DESK_WITHDRAWAL, cashDesk, operator, date, amount);
    }

    public static CashDeskWithdrawalEvent of(CashDesk cashDesk, CashDeskOperator operator, DateTime date,
                                             BigDecimal amount, BigDecimal finalPersonalBalance, BigDecimal rounding,
                                             Customer customer) {
        CashDeskWithdrawalEvent event = new CashDeskWithdrawalEvent(cashDesk, operator, date, amount);
        event.customer = customer;
        // Negated so the account sees a debit: a withdrawal of 20 has amount 20 and balance change
        // -20. A null amount throws NullPointerException here.
        event.balanceChange = amount.negate();
        event.finalPersonalBalance = finalPersonalBalance;
        event.rounding = rounding;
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

    public BigDecimal getRounding() {
        return rounding;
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
