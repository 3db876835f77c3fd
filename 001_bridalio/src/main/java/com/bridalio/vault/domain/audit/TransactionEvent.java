/*
 * Abstract base of the audit events that belong to an API user's transaction. It holds the
 * customer, the merchant account, the description and the transaction id. The subclasses' static
 * factories fill these fields through the public setters before the event is saved.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * An audit event of a transaction an API user (merchant) made on a customer's accounts.
 */
@Entity
public abstract class TransactionEvent extends AuditEvent {

    /**
     * Optional link: the join column is not marked non-nullable, and the rows of the other event
     * kinds use the same column.
     */
    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    /**
     * Maps API_USER_ID, the column BalanceEvent also uses for its merchant account in the shared
     * table.
     */
    @ManyToOne
    @JoinColumn(name = "API_USER_ID")
    private ApiUser merchantAccount;

    @Column(name = "DESCRIPTION")
    private String description;

    // the transaction id given by the API user
    @Column(name = "TRANSACTION_ID")
    private String transactionId;

    public Customer getCustomer() {
        return customer;
    }

    /**
     * The subclasses' factories call this while building an event; it does no validation.
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ApiUser getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(ApiUser merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Several subclasses store the transaction id they were given under this column, so events of
     * one transaction share it.
     */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
