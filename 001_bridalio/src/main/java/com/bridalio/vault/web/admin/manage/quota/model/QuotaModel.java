/*
 * Read-only view of a quota's GUID, name and BigInteger value; QuotaSubjectQuotaModel extends it
 * with remaining, consumption and increase figures.
 */
package com.bridalio.vault.web.admin.manage.quota.model;

import com.bridalio.vault.quota.Quota;

import java.math.BigInteger;

public class QuotaModel {

    private final Quota delegate;

    public QuotaModel(final Quota delegate) {
        this.delegate = delegate;
    }

    public String getGuid() {
        return delegate.getGuid();
    }

    public String getName() {
        return delegate.getName();
    }

    public BigInteger getValue() {
        return delegate.getValue();
    }
}
