/*
 * Business error for a missing entity. Both constructors hand the message, message key and
 * arguments to BusinessException, and the second also passes the cause.
 */
package com.bridalio.vault.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

public class EntityNotFoundException extends BusinessException {

    public EntityNotFoundException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }

    public EntityNotFoundException(final Throwable cause, final String message, final ErrorMessageKey messageKey,
                                   final Object... args) {
        super(cause, message, messageKey, args);
    }
}
