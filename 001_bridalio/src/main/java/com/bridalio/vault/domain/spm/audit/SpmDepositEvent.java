/*
 * Audit event recording money deposited at a payment machine into a customer's personal account.
 * It is stored in the AuditEvent hierarchy under the discriminator SPM_DEPOSIT_EVENT and built by
 * of from a recharging session. It answers the CustomerMoneyAccountEvent view through its
 * customer, balance change, final balance, type and description getters.
 */
package com.bridalio.vault.domain.spm.audit;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.spm.RechargingSession;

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
 * Money deposited at a payment machine to a customer's personal account.
 */
@Entity
@DiscriminatorValue("SPM_DEPOSIT_EVENT")
public class SpmDepositEvent extends AuditEvent implements CustomerMoneyAccountEvent {

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "RECHARGING_SESSION_ID")
    private RechargingSession rechargingSession;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    /**
     * The DISCRIMINATOR column is written by the inheritance mapping, not by this field, hence
     * insertable and updatable false. The initializer sets the same value in memory, so getType
     * also answers for an event that has not yet been saved or reloaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.SPM_DEPOSIT_EVENT;

    protected SpmDepositEvent() {
    }

    /**
     * The customer is copied from rechargingSession, so the session must be non-null. The amount
     * becomes the balance change, and finalPersonalBalance is stored as given.
     */
    public static SpmDepositEvent of(DateTime date, RechargingSession rechargingSession, BigDecimal amount, BigDecimal finalPersonalBalance) {
        SpmDepositEvent event = new SpmDepositEvent();
        event.setDate(date);
        event.customer = rechargingSession.getCustomer();
        event.rechargingSession = rechargingSession;
        event.balanceChange = amount;
        event.finalPersonalBalance = finalPersonalBalance;
        return event;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public RechargingSession getRechargingSession() {
        return rechargingSession;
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
     * Delegates to the type constant, so every deposit event shares one default description.
     */
    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
