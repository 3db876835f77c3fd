package com.bridalio.vault.apiuser;

public enum ApiUserState {
    ENABLED,
    DISABLED,
    // too many failed logins
    LOCKED,
    REMOVED
}
