/*
 * Read-only view of an spm entity with its network, firmware and authorization details.
 */
package com.bridalio.vault.web.admin.manage.spm.model;

import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmAuthorizationState;

public class SpmModel {

    private final Spm delegate;

    public SpmModel(final Spm delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getSerialNumber() {
        return delegate.getSerialNumber();
    }

    public String getIpAddress() {
        return delegate.getIpAddress();
    }

    public String getMacAddress() {
        return delegate.getMacAddress();
    }

    public String getFirmwareVersion() {
        return delegate.getFirmwareVersion();
    }

    public SpmAuthorizationState getAuthorizationState() {
        return delegate.getAuthorizationState();
    }

    /**
     * True only for AUTHORIZED; every other state, and null, gives false.
     */
    public boolean isAuthorized() {
        return delegate.getAuthorizationState() == SpmAuthorizationState.AUTHORIZED;
    }
}
