/*
 * Read-only view of an open deposit for the payment gateway pages.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway.model;

import com.bridalio.vault.paymentgateway.OpenDeposit;
import com.bridalio.vault.paymentgateway.PaymentState;

import org.joda.time.DateTime;

public class OpenDepositModel {

    private final OpenDeposit delegate;

    public OpenDepositModel(final OpenDeposit delegate) {
        this.delegate = delegate;
    }

    public String getDepositId() {
        return delegate.getDepositId();
    }

    public String getTransactionId() {
        return delegate.getTransactionId();
    }

    public PaymentState getState() {
        return delegate.getState();
    }

    public DateTime getCreatedDate() {
        return delegate.getCreatedDate();
    }

    public String getPaymentGatewayName() {
        // Gives null rather than throwing when the deposit has no payment gateway. The getter is
        // called twice, so it has to return the same gateway both times.
        return delegate.getPaymentGateway() == null ? null : delegate.getPaymentGateway().getName();
    }
}
