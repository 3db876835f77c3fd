/*
 * Read-only view of a periodic recharge: the id and name come from the entity, and the merchant
 * name is null when no merchant is set.
 */
package com.bridalio.vault.web.admin.manage.periodicrecharge.model;

import com.bridalio.vault.domain.recharge.PeriodicRecharge;

public class PeriodicRechargeModel {

    private final PeriodicRecharge delegate;

    public PeriodicRechargeModel(final PeriodicRecharge delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getMerchantName() {
        return delegate.getMerchant() == null ? null : delegate.getMerchant().getName();
    }
}
