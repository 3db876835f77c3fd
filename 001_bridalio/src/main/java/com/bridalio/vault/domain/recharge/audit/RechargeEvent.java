/*
 * Records one application of a periodic recharge to a customer's virtual account at a merchant,
 * keeping the recharge's name and strategy, the configured amount and the amount actually added.
 * The factory fills everything except the two final balances, which stay null until the caller
 * sets them through their setters. As a customer money account event it reports the added amount
 * as its balance change.
 */
package com.bridalio.vault.domain.recharge.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.recharge.RechargeStrategy;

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
 * Money a periodic recharge added to a customer's virtual account of a merchant.
 */
@Entity
@DiscriminatorValue("RECHARGE_EVENT")
public class RechargeEvent extends AuditEvent implements CustomerMoneyAccountEvent {

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "API_USER_ID")
    private ApiUser merchantAccount;

    /**
     * A copy of the recharge's name rather than a reference to the recharge, so the event keeps
     * the name it had when applied.
     */
    @Column(name = "RECHARGE_NAME")
    private String rechargeName;

    @Enumerated(EnumType.STRING)
    @Column(name = "RECHARGE_STRATEGY")
    private RechargeStrategy rechargeStrategy;

    // the amount configured in the recharge; the balance change is the amount actually added
    @Column(name = "CONFIGURED_AMOUNT")
    private BigDecimal configuredAmount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * Read-only mapping of the discriminator column, matching the RECHARGE_EVENT
     * DiscriminatorValue.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.RECHARGE_EVENT;

    protected RechargeEvent() {
    }

    public static RechargeEvent of(DateTime date, BigDecimal configuredAmount, BigDecimal addedAmount,
                                   RechargeStrategy rechargeStrategy, Customer customer, ApiUser merchantAccount,
                                   String rechargeName) {
        RechargeEvent event = new RechargeEvent();
        event.setDate(date);
        event.configuredAmount = configuredAmount;
        // The added amount, not the configured one, becomes the balance change; they are separate
        // parameters and may differ, e.g. configured 50 and added 20 give a balance change of 20.
        event.balanceChange = addedAmount;
        event.rechargeStrategy = rechargeStrategy;
        event.customer = customer;
        event.merchantAccount = merchantAccount;
        event.rechargeName = rechargeName;
        return event;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public ApiUser getMerchantAccount() {
        return merchantAccount;
    }

    public String getRechargeName() {
        return rechargeName;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
    }

    /**
     * Not set by the factory; reads before this call return null.
     */
    public void setFinalPersonalBalance(BigDecimal finalPersonalBalance) {
        this.finalPersonalBalance = finalPersonalBalance;
    }

    /**
     * Like the personal balance, left null by the factory until this is called.
     */
    public void setFinalVirtualBalance(BigDecimal finalVirtualBalance) {
        this.finalVirtualBalance = finalVirtualBalance;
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
