package com.bridalio.vault.service.usermanagement;

/**
 * The user management refused to register a card to a user.
 */
public class CardRegistrationFailedException extends RuntimeException {

    public enum Reason {
        AUTHENTICATION_FAILED,
        DENIED
    }

    public CardRegistrationFailedException(Reason reason) {
        super("Card registration failed: " + reason);
    }
}
