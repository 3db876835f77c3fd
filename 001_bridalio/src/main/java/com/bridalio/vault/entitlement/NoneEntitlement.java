/*
 * Entitlement kind NONE, carrying only the inherited summary; of() is the public factory and the
 * protected constructor serves the persistence provider.
 */
package com.bridalio.vault.entitlement;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Entitlement to nothing.
 */
@Entity
@DiscriminatorValue("NONE")
public class NoneEntitlement extends Entitlement {

    protected NoneEntitlement() {
    }

    private NoneEntitlement(String summary) {
        super(EntitlementType.NONE, summary);
    }

    public static NoneEntitlement of(String summary) {
        return new NoneEntitlement(summary);
    }
}
