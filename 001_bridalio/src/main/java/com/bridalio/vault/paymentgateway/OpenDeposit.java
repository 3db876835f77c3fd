/*
 * JPA entity for one OPEN_DEPOSIT row: a gateway deposit with its deposit and transaction ids,
 * payment state, creation time, money account and gateway. It has only getters and a protected
 * no-argument constructor for the persistence provider.
 */
package com.bridalio.vault.paymentgateway;

import com.bridalio.vault.domain.MoneyAccount;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A deposit started through a payment gateway that has not been concluded yet.
 */
@Entity
@Table(name = "OPEN_DEPOSIT")
public class OpenDeposit {

    /**
     * Surrogate key from OPEN_DEPOSIT_SEQUENCE; depositId below is a separate value with its own
     * unique constraint.
     */
    @Id
    @GeneratedValue(generator = "OPEN_DEPOSIT_SEQUENCE")
    @SequenceGenerator(name = "OPEN_DEPOSIT_SEQUENCE", sequenceName = "OPEN_DEPOSIT_SEQUENCE")
    private Long id;

    @Column(name = "DEPOSIT_ID", unique = true)
    private String depositId;

    @Column(name = "TRANSACTION_ID")
    private String transactionId;

    /**
     * Stored as the enum constant's name, so renaming a PaymentState constant breaks reading
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private PaymentState state;

    @Column(name = "CREATED_DATE")
    private DateTime createdDate;

    /**
     * Many open deposits can refer to one money account and, below, to one gateway.
     */
    @ManyToOne
    @JoinColumn(name = "MONEY_ACCOUNT_ID")
    private MoneyAccount moneyAccount;

    @ManyToOne
    @JoinColumn(name = "PAYMENT_GATEWAY_ID")
    private PaymentGateway paymentGateway;

    protected OpenDeposit() {
    }

    public Long getId() {
        return id;
    }

    public String getDepositId() {
        return depositId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public PaymentState getState() {
        return state;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public MoneyAccount getMoneyAccount() {
        return moneyAccount;
    }

    public PaymentGateway getPaymentGateway() {
        return paymentGateway;
    }
}
