package com.bridalio.vault.entitlement;

/**
 * Whether an entitlement is given to each user personally or to a group as a whole.
 */
public enum EntitlementTargetType {
    PERSONAL,
    SHARED
}
