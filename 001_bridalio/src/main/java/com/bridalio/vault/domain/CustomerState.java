/*
 * Lists the lifecycle states of a customer; Customer.remove both sets REMOVED and marks the row
 * deleted.
 */
package com.bridalio.vault.domain;

public enum CustomerState {
    ENABLED,
    DISABLED,
    REMOVED
}
