/*
 * Business error for input that is not acceptable. The message, message key and arguments go to
 * BusinessException, with an optional underlying cause.
 */
package com.bridalio.vault.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

public class IllegalInputException extends BusinessException {

    public IllegalInputException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }

    public IllegalInputException(final Throwable cause, final String message, final ErrorMessageKey messageKey,
                                 final Object... args) {
        super(cause, message, messageKey, args);
    }
}
