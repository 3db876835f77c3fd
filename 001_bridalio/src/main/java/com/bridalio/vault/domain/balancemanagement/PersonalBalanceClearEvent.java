/*
 * Records the clearing of a customer's personal balance as an audit entity, stored as an
 * AuditEvent row whose discriminator is "PERSONAL_BALANCE_CLEAR". The static factory `of` fills
 * every column, derives the balance change from the cleared amount and stamps the current UTC
 * date. The `type` field reads back the same discriminator column without writing it, so `getType`
 * and `getDefaultDescription` report the event kind.
 */
package com.bridalio.vault.domain.balancemanagement;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.PersonalBalanceChangeEvent;
import com.bridalio.vault.util.DateUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue(value = "PERSONAL_BALANCE_CLEAR")
public class PersonalBalanceClearEvent extends AuditEvent implements CustomerMoneyAccountEvent,
        PersonalBalanceChangeEvent {
    /**
     * Mapped onto the discriminator column with insert and update turned off, because the
     * inheritance mapping already writes that column. The field initializer gives unsaved
     * instances the correct type before any load.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.PERSONAL_BALANCE_CLEAR;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    /**
     * The request id is stored in the TRANSACTION_ID column.
     */
    @Column(name = "TRANSACTION_ID")
    private String requestId;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * `personalAmount` must not be null, because it is negated below and null would throw a
     * NullPointerException. `finalPersonalBalance` is stored as given and is not checked against
     * the cleared amount.
     */
    public static PersonalBalanceClearEvent of(Customer customer, BigDecimal personalAmount,
                                               BigDecimal finalPersonalBalance, String requestId,
                                               String description) {
        PersonalBalanceClearEvent event = new PersonalBalanceClearEvent();
        event.customer = customer;
        event.personalAmount = personalAmount;
        // A clear removes money, so the change is the negated amount: clearing 25.00 gives a
        // balanceChange of -25.00, with the scale kept.
        event.balanceChange = personalAmount.negate();
        event.finalPersonalBalance = finalPersonalBalance;
        event.requestId = requestId;
        event.description = description;
        // The date is the time the event object is built, not the time it is persisted.
        event.setDate(DateUtil.nowUtc());

        return event;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public String getDefaultDescription() {
        // The default description comes from the event type enum, so it is the same for every
        // clear event.
        return type.getDefaultDescription();
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return personalAmount;
    }

    public void setPersonalAmount(BigDecimal personalAmount) {
        this.personalAmount = personalAmount;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    public void setBalanceChange(BigDecimal balanceChange) {
        this.balanceChange = balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
    }

    public void setFinalPersonalBalance(BigDecimal finalPersonalBalance) {
        this.finalPersonalBalance = finalPersonalBalance;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
