/*
 * Wraps an entitlement mapping for display, exposing the entitlement's identifier, summary and
 * type and the mapping's target type. Each value is null when no mapping was given.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;

public class EntitlementModel {
    private EntitlementMapping delegate;

    public EntitlementModel(EntitlementMapping delegate) {
        this.delegate = delegate;
    }

    /**
     * Each getter null-checks only the mapping itself, not the entitlement that the mapping
     * returns.
     */
    public String getGuid() {
        return this.delegate != null ? this.delegate.getEntitlement().getGuid() : null;
    }

    public String getSummary() {
        return this.delegate != null ? this.delegate.getEntitlement().getSummary() : null;
    }

    public EntitlementType getType() {
        return this.delegate != null ? this.delegate.getEntitlement().getType() : null;
    }

    public EntitlementTargetType getTargetType() {
        return this.delegate != null ? this.delegate.getTargetType() : null;
    }
}
