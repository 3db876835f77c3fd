package com.bridalio.vault.service.paymentsystem;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.exception.ErrorMessageKey;

/**
 * The configuration pulled from SafeQ lacks a value the payment system needs.
 */
public class PullConfigurationException extends BusinessException {

    public PullConfigurationException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }
}
