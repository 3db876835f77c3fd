package com.bridalio.vault.service.paymentsystem;

/**
 * The way money reaches or leaves the personal account.
 */
public enum Channel {
    CASHDESK,
    PAYMENT_GATEWAY,
    VOUCHER,
    PAYMENT_MACHINE,
    IMPORT
}
