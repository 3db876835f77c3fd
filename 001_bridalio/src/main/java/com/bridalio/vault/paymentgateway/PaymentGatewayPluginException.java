/*
 * Business exception for a failed payment gateway plug-in call, passing a log message, an
 * ErrorMessageKey and format arguments on to BusinessException.
 */
package com.bridalio.vault.paymentgateway;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.exception.ErrorMessageKey;

/**
 * A payment gateway plug-in could not be reached or refused the request.
 */
public class PaymentGatewayPluginException extends BusinessException {

    public PaymentGatewayPluginException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }

    /**
     * Variant that also keeps the underlying cause, so the original stack trace travels with the
     * business error.
     */
    public PaymentGatewayPluginException(final Throwable cause, final String message, final ErrorMessageKey messageKey,
                                         final Object... args) {
        super(cause, message, messageKey, args);
    }
}
