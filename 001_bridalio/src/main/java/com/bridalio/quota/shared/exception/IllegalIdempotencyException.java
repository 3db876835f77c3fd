/*
 * BusinessException carrying a message, an ErrorMessageKey and the key's arguments, all passed
 * unchanged to the superclass.
 */
package com.bridalio.quota.shared.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

public class IllegalIdempotencyException extends BusinessException {

    public IllegalIdempotencyException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }
}
