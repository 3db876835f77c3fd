/*
 * Not-found error for entitlements, passing message, key and format arguments unchanged to
 * EntityNotFoundException.
 */
package com.bridalio.vault.exception;

public class EntitlementNotFoundException extends EntityNotFoundException {

    public EntitlementNotFoundException(final String message, final ErrorMessageKey messageKey, final Object... args) {
        super(message, messageKey, args);
    }
}
