/*
 * Records a refund of all or part of a concluded transaction. The factory keeps the refunded
 * transaction's id as its own transaction id and links the event to that transaction. It stores
 * the virtual and personal amounts given back and derives a positive balance change. The final
 * balances come from the caller, and getTransaction turns the stored link back into a
 * ConcludedTransaction.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * A refund of (a part of) a concluded transaction; the refund keeps the transaction id of the refunded transaction.
 */
@Entity
@DiscriminatorValue("TRANSACTION_REFUND")
public class TransactionRefundEvent extends TransactionEvent implements CustomerMoneyAccountEvent, PersonalBalanceChangeEvent, VirtualBalanceChangeEvent {

    // the refund request id given by the API user
    @Column(name = "REQUEST_ID")
    private String requestId;

    // the concluded transactions are audit events
    @ManyToOne
    @JoinColumn(name = "CONCLUDED_TRANSACTION_ID")
    private TransactionEvent transaction;

    /**
     * The part returned to the virtual account; it must not be null, because the factory and
     * getAmount add it.
     */
    @Column(name = "VIRTUAL_AMOUNT")
    private BigDecimal virtualAmount;

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * Read-only copy of DISCRIMINATOR, set in the initializer so that getType works before
     * persistence.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.TRANSACTION_REFUND;

    public static TransactionRefundEvent of(ApiUser merchantAccount, Customer customer, DateTime date, String description,
                                            String requestId, ConcludedTransaction transaction, BigDecimal virtualAmount,
                                            BigDecimal personalAmount, BigDecimal personalAccountBalance,
                                            BigDecimal virtualBalance) {
        TransactionRefundEvent event = new TransactionRefundEvent();
        event.setMerchantAccount(merchantAccount);
        event.setCustomer(customer);
        event.setDate(date);
        event.setDescription(description);
        // The refund takes the refunded transaction's id, not a new one, so a refund shows up
        // under the same transaction id as the charge.
        event.setTransactionId(transaction.getTransactionId());
        event.requestId = requestId;
        // The concluded transaction must also be a TransactionEvent, as TransactionSettlementEvent
        // and InitialImportDebtEvent are; any other implementation throws ClassCastException here.
        event.transaction = (TransactionEvent) transaction;
        event.virtualAmount = virtualAmount;
        event.personalAmount = personalAmount;
        // A refund is an inflow: 10 virtual plus 25 personal gives +35, the opposite sign of the
        // settlement's negated change.
        event.balanceChange = virtualAmount.add(personalAmount);
        event.finalPersonalBalance = personalAccountBalance;
        event.finalVirtualBalance = virtualBalance;
        return event;
    }

    /**
     * Gives the same total as the balance change, recomputed from the two parts.
     */
    public BigDecimal getAmount() {
        return virtualAmount.add(personalAmount);
    }

    public ConcludedTransaction getTransaction() {
        // the association may hold a proxy of TransactionEvent, which does not implement ConcludedTransaction
        return (ConcludedTransaction) Hibernate.unproxy(transaction);
    }

    @Override
    public BigDecimal getVirtualAmount() {
        return virtualAmount;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return personalAmount;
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
    public BigDecimal getFinalVirtualBalance() {
        return finalVirtualBalance;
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
