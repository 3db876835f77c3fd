package com.bridalio.vault.domain.usermanagement;

/**
 * A user of the user management (SafeQ or the internal users table).
 */
public abstract class User {

    public abstract String getId();

    public abstract String getLookupKey();

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract String getCostCenterId();

    public abstract String getCostCenterName();
}
