/*
 * Entitlement kind QUOTA holding the quotas it grants, built through of().
 */
package com.bridalio.vault.entitlement;

import com.bridalio.vault.quota.Quota;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Entitlement to consume the given quotas.
 */
@Entity
@DiscriminatorValue("QUOTA")
public class QuotaEntitlement extends Entitlement {

    /**
     * The join table ENTITLEMENT_QUOTAS refers to quotas by their GUID column, and one quota may
     * be shared by several entitlements.
     */
    @ManyToMany
    @JoinTable(name = "ENTITLEMENT_QUOTAS",
            joinColumns = @JoinColumn(name = "ENTITLEMENT_ID"),
            inverseJoinColumns = @JoinColumn(name = "QUOTA_GUID", referencedColumnName = "GUID"))
    private List<Quota> quotas = new ArrayList<>();

    protected QuotaEntitlement() {
    }

    private QuotaEntitlement(String summary) {
        super(EntitlementType.QUOTA, summary);
    }

    public static QuotaEntitlement of(String summary, List<Quota> quotas) {
        QuotaEntitlement entitlement = new QuotaEntitlement(summary);
        // Copies the given quotas into the entity's own list, so later changes to the caller's
        // list are not seen.
        entitlement.quotas.addAll(quotas);
        return entitlement;
    }

    public List<Quota> getQuotas() {
        return quotas;
    }
}
