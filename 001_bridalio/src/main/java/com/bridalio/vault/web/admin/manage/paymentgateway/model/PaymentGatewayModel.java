/*
 * Read-only view over a PaymentGateway. Each getter forwards to the wrapped object at the moment
 * it is called, so the values reflect that object's current state rather than a copy taken at
 * construction.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway.model;

import com.bridalio.vault.paymentgateway.PaymentGateway;
import com.bridalio.vault.paymentgateway.PaymentGatewayInstance;
import com.bridalio.vault.paymentgateway.PaymentGatewayState;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

public class PaymentGatewayModel {

    private PaymentGateway delegate;

    public PaymentGatewayModel(final PaymentGateway delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public String getName() {
        return delegate.getName();
    }

    public List<String> getUrls() {
        // Builds a new list on every call, holding one URL per instance in the order getInstances
        // returns them; an empty instance collection gives an empty list.
        return delegate.getInstances().stream().map(PaymentGatewayInstance::getUrl).collect(Collectors.toList());
    }

    public String getIconUrl() {
        return delegate.getIconUrl();
    }

    public PaymentGatewayState getState() {
        return delegate.getState();
    }

    public String getTermsAndConditions() {
        return delegate.getTermsAndConditions();
    }

    public boolean getShowTermsAndConditions() {
        return delegate.getShowTermsAndConditions();
    }

    public BigDecimal getMinimumDepositAmount() {
        return delegate.getMinimumDepositAmount();
    }
}
