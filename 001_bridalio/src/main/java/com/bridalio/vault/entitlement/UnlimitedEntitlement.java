/*
 * Entitlement kind UNLIMITED with no data beyond the summary; of() builds it and the protected
 * constructor is for the persistence provider.
 */
package com.bridalio.vault.entitlement;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Entitlement to use everything without payment or quota.
 */
@Entity
@DiscriminatorValue("UNLIMITED")
public class UnlimitedEntitlement extends Entitlement {

    protected UnlimitedEntitlement() {
    }

    private UnlimitedEntitlement(String summary) {
        super(EntitlementType.UNLIMITED, summary);
    }

    public static UnlimitedEntitlement of(String summary) {
        return new UnlimitedEntitlement(summary);
    }
}
