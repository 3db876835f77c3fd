/*
 * Read-only view of a debt for the customer pages. The amount comes from the debt itself, while
 * the transaction id and date are read through the debt's transaction, which must therefore be
 * set.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.vault.domain.Debt;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class CustomerDebtModel {

    private final Debt delegate;

    public CustomerDebtModel(final Debt delegate) {
        this.delegate = delegate;
    }

    public BigDecimal getAmount() {
        return delegate.getAmount();
    }

    public String getTransactionId() {
        return delegate.getTransaction().getTransactionId();
    }

    public DateTime getDate() {
        return delegate.getTransaction().getDate();
    }
}
