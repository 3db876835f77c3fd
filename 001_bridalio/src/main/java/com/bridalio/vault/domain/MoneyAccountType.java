/*
 * Kinds of money account; MoneyAccount reads its TYPE column as these names.
 */
package com.bridalio.vault.domain;

public enum MoneyAccountType {
    PERSONAL,
    VIRTUAL
}
