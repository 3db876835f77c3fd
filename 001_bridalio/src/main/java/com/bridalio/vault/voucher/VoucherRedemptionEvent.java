/*
 * An audit event recording a voucher redeemed to a customer's personal account. It stores the
 * voucher, customer, change and resulting balance. The optional operator and cash desk record
 * where the redemption took place. Instances come only from the two factories: the shorter one
 * leaves the operator and cash desk null, and the longer one calls it and then fills them in.
 */
package com.bridalio.vault.voucher;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.AuditEvent;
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
 * A voucher redeemed to a customer's personal account, at a cash desk (with its operator) or through self service.
 */
@Entity
@DiscriminatorValue("VOUCHER_REDEMPTION")
public class VoucherRedemptionEvent extends AuditEvent implements CustomerMoneyAccountEvent {

    @ManyToOne
    @JoinColumn(name = "VOUCHER_ID")
    private Voucher voucher;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "OPERATOR_ID")
    private CashDeskOperator operator;

    @ManyToOne
    @JoinColumn(name = "CASH_DESK_ID")
    private CashDesk cashDesk;

    /**
     * The redeemed amount as passed to the factory; nothing here derives it from the voucher.
     */
    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    /**
     * The personal balance after the redemption, supplied by the caller rather than computed here.
     */
    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.VOUCHER_REDEMPTION;

    /**
     * The protected no-argument constructor is for JPA.
     */
    protected VoucherRedemptionEvent() {
    }

    public static VoucherRedemptionEvent of(Voucher voucher, BigDecimal amount, BigDecimal finalPersonalBalance,
                                            DateTime date, Customer customer, CashDeskOperator operator,
                                            CashDesk cashDesk) {
        // Builds the event through the shorter factory so both paths set the same fields, then
        // adds the cash desk details.
        VoucherRedemptionEvent event = of(voucher, amount, finalPersonalBalance, date, customer);
        event.operator = operator;
        event.cashDesk = cashDesk;
        return event;
    }

    public static VoucherRedemptionEvent of(Voucher voucher, BigDecimal amount, BigDecimal finalPersonalBalance,
                                            DateTime date, Customer customer) {
        VoucherRedemptionEvent event = new VoucherRedemptionEvent();
        event.voucher = voucher;
        event.balanceChange = amount;
        event.finalPersonalBalance = finalPersonalBalance;
        event.customer = customer;
        // The date is set through the AuditEvent superclass, since this class has no date field of
        // its own.
        event.setDate(date);
        return event;
    }

    public Voucher getVoucher() {
        return voucher;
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

    /**
     * The default description comes from the event type, so every voucher redemption shares one
     * text.
     */
    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
