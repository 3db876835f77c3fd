package com.bridalio.quota.system.license;

/**
 * The licence of the quota system: this installation has none, so it is never activated.
 */
public class LicenseService {

    public boolean isActivated() {
        return false;
    }
}
