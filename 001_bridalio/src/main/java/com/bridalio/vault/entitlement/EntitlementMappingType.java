package com.bridalio.vault.entitlement;

/**
 * What the value of an entitlement mapping names: a user ID or a group (cost center) ID.
 */
public enum EntitlementMappingType {
    USER,
    GROUP
}
