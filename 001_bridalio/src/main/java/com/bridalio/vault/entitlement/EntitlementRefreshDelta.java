/*
 * Progress delta for one entitlement refresh: hands the progress record id to ProgressDelta and
 * keeps the entitlement guid beside it.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.web.progress.ProgressDelta;

public class EntitlementRefreshDelta extends ProgressDelta {

    private String entitlementGuid;

    public EntitlementRefreshDelta(long progressId, String entitlementGuid) {
        super(progressId);
        this.entitlementGuid = entitlementGuid;
    }

    public String getEntitlementGuid() {
        return entitlementGuid;
    }
}
