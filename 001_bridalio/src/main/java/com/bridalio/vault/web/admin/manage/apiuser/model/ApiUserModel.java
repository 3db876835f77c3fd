/*
 * Read-only view of an API user for the admin pages, passing its id and name straight through from
 * the wrapped entity.
 */
package com.bridalio.vault.web.admin.manage.apiuser.model;

import com.bridalio.vault.apiuser.ApiUser;

public class ApiUserModel {

    private final ApiUser delegate;

    public ApiUserModel(final ApiUser delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public String getName() {
        return delegate.getName();
    }
}
