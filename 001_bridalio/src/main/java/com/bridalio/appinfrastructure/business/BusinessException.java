/*
 * Carries two messages for one refused operation. The constructor formats the log message from the
 * pattern and arguments once. getLocalizedMessage translates the message key with the same
 * arguments each time it is called.
 */
package com.bridalio.appinfrastructure.business;

import com.bridalio.gettext.L10n;
import com.bridalio.gettext.LocalizedResource;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * A refused operation: the message (String.format pattern) is for the log, the message key with the same arguments
 * gives the text shown to the user.
 */
public class BusinessException extends RuntimeException {

    private final LocalizedResource messageKey;
    private final Object[] args;

    public BusinessException(final String message, final LocalizedResource messageKey, final Object... args) {
        super(format(message, args));
        this.messageKey = messageKey;
        this.args = args;
    }

    public BusinessException(final Throwable cause, final String message, final LocalizedResource messageKey,
                             final Object... args) {
        super(format(message, args), cause);
        this.messageKey = messageKey;
        this.args = args;
    }

    @Override
    public String getLocalizedMessage() {
        // Looks up the text for the key with the stored arguments, so messageKey must not be null
        // when this is called.
        return L10n.tr(messageKey.getMessageId(), args);
    }

    private static String format(final String message, final Object... args) {
        // With no arguments the pattern is returned unformatted, so a literal % in it is kept as
        // it is.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }
}
