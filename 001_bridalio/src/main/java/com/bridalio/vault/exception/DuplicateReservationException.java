package com.bridalio.vault.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

/**
 * The reservation violates the unique reservation constraint: a concurrent request has created it already.
 */
public class DuplicateReservationException extends BusinessException {

    public DuplicateReservationException(final Throwable cause) {
        super(cause, cause.getMessage(), ErrorMessageKey.RESERVATION_ERROR);
    }
}
