package com.bridalio.vault.service.usermanagement;

/**
 * The user management does not know the requested user.
 */
public class UserNotFoundException extends UserManagementException {

    public UserNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
