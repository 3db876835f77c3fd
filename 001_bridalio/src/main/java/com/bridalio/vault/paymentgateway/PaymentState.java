/*
 * Two payment states, NEW and PENDING, with no behaviour attached.
 */
package com.bridalio.vault.paymentgateway;

public enum PaymentState {
    NEW,
    PENDING
}
