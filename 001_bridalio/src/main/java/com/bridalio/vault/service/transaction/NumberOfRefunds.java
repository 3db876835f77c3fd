/*
 * The number of refunds: either none or one.
 */
package com.bridalio.vault.service.transaction;

public enum NumberOfRefunds {
    NONE,
    ONE
}
