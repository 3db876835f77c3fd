/*
 * Authorization state of a payment machine, stored by name in Spm.
 */
package com.bridalio.vault.domain.spm;

public enum SpmAuthorizationState {
    AUTHORIZED,
    NOT_AUTHORIZED
}
