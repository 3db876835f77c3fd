/*
 * Business error raised while processing a transaction, with message, message key and format
 * arguments passed to BusinessException.
 */
package com.bridalio.vault.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

public class TransactionProcessingException extends BusinessException {

    public TransactionProcessingException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }
}
