/*
 * Read-only view of a quota identifier that exposes only its name, read straight from the wrapped
 * identifier.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;

public class QuotaIdentifierModel {

    private final QuotaIdentifier delegate;

    public QuotaIdentifierModel(final QuotaIdentifier delegate) {
        this.delegate = delegate;
    }

    public String getName() {
        return delegate.getName();
    }
}
