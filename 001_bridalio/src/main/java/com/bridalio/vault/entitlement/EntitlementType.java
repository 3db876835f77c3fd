package com.bridalio.vault.entitlement;

/**
 * Kind of an entitlement; the name is also the discriminator value of the entitlement row.
 */
public enum EntitlementType {
    PAYMENT,
    QUOTA,
    UNLIMITED,
    NONE
}
