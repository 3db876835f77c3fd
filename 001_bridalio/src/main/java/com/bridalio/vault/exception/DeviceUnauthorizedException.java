/*
 * Business error for an unauthorized device, always tagged with
 * ErrorMessageKey.DEVICE_NOT_AUTHORIZED.
 */
package com.bridalio.vault.exception;

import com.bridalio.appinfrastructure.business.BusinessException;

public class DeviceUnauthorizedException extends BusinessException {

    public DeviceUnauthorizedException(final String message) {
        super(message, ErrorMessageKey.DEVICE_NOT_AUTHORIZED);
    }
}
