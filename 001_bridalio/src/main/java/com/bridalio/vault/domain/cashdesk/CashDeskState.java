/*
 * Lifecycle states of a desk; new desks start CLOSED.
 */
package com.bridalio.vault.domain.cashdesk;

public enum CashDeskState {
    OPEN,
    CLOSED,
    DISABLED,
    REMOVED
}
