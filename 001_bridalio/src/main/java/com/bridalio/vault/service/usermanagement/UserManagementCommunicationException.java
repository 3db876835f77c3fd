package com.bridalio.vault.service.usermanagement;

/**
 * The user management (SafeQ Open Services) cannot be reached.
 */
public class UserManagementCommunicationException extends UserManagementException {

    public UserManagementCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
