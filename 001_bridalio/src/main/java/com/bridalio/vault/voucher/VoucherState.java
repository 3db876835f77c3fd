/*
 * The three states a voucher can hold: NEW, REDEEMED and EXPIRED.
 */
package com.bridalio.vault.voucher;

public enum VoucherState {
    NEW,
    REDEEMED,
    EXPIRED
}
