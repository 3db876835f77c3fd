package com.bridalio.vault.paymentgateway;

/**
 * State of a payment gateway. The names match those of ApiUserState, which PaymentGatewayDao binds to this property.
 */
public enum PaymentGatewayState {
    ENABLED,
    DISABLED,
    REMOVED
}
