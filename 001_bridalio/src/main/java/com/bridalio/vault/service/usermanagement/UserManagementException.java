package com.bridalio.vault.service.usermanagement;

/**
 * The user management could not serve a request.
 */
public class UserManagementException extends RuntimeException {

    public UserManagementException(String message) {
        super(message);
    }

    public UserManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
