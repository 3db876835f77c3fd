/*
 * Read-only view of an open transaction for the customer pages; the merchant name is read through
 * the transaction's merchant account.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.vault.domain.OpenTransaction;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * An open transaction (reservation) of a customer.
 */
public class TransactionModel {

    private final OpenTransaction delegate;

    public TransactionModel(final OpenTransaction delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    /**
     * Returns the provided id, not the internal id that getId gives.
     */
    public String getTransactionId() {
        return delegate.getProvidedId();
    }

    public String getMerchantName() {
        return delegate.getMerchantAccount().getName();
    }

    public DateTime getCreatedDate() {
        return delegate.getCreatedDate();
    }

    public BigDecimal getAmount() {
        return delegate.getAmount();
    }
}
