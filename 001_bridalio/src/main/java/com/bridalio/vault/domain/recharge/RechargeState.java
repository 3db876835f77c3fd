/*
 * Whether a periodic recharge is active; disable sets DISABLED.
 */
package com.bridalio.vault.domain.recharge;

public enum RechargeState {
    ENABLED,
    DISABLED
}
