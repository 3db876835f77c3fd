package com.bridalio.vault.domain.usermanagement;

/**
 * How an unknown card can be registered to a user.
 */
public enum CardRegistrationMethod {
    LOGIN,
    CAC
}
