/*
 * Whether an operator is enabled; the factory starts operators ENABLED.
 */
package com.bridalio.vault.domain.cashdesk;

public enum CashDeskOperatorState {
    ENABLED,
    DISABLED
}
