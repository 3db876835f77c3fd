package com.bridalio.vault.domain;

import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.TransactionEvent;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.Hibernate;

/**
 * The part of a concluded transaction the customer's balances did not cover; later deposits write it off.
 */
@Entity
@Table(name = "DEBT")
public class Debt {

    @Id
    @GeneratedValue(generator = "DEBT_SEQUENCE")
    @SequenceGenerator(name = "DEBT_SEQUENCE", sequenceName = "DEBT_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID", nullable = false)
    private Customer customer;

    // the personal account the debt is written off from
    @ManyToOne
    @JoinColumn(name = "MONEY_ACCOUNT_ID")
    private MoneyAccount moneyAccount;

    // the concluded transactions are audit events; lazy, or a query that joins the debts also joins the eager bag
    // PaymentGateway.instances (of a deposit event) and fails with MultipleBagFetchException
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONCLUDED_TRANSACTION_ID", nullable = false)
    private TransactionEvent transaction;

    @Column(name = "AMOUNT", nullable = false)
    private BigDecimal amount;

    protected Debt() {
    }

    // for DebtRegistrationService.registerDebt(customer, amount, concludedTransaction, metadata)
    public static Debt of(Customer customer, ConcludedTransaction transaction, BigDecimal amount) {
        Debt debt = new Debt();
        debt.customer = customer;
        debt.moneyAccount = customer.getPersonalMoneyAccount();
        debt.transaction = (TransactionEvent) transaction;
        debt.amount = amount;
        customer.getDebts().add(debt);
        return debt;
    }

    public Long getId() {
        return id;
    }

    public ConcludedTransaction getTransaction() {
        // the association may hold a proxy of TransactionEvent, which does not implement ConcludedTransaction
        return (ConcludedTransaction) Hibernate.unproxy(transaction);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
