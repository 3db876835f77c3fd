/*
 * Argument checks that all delegate to isTrue, which throws IllegalInputException with the
 * message, message key and arguments. notNull defaults to the NULL_ARGUMENT key. notBlank and
 * notEmpty default to BLANK_ARGUMENT, and notEmpty has no overload that takes another key.
 */
package com.bridalio.vault.util;

import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks that refuse invalid input with an {@link IllegalInputException}; the message is a String.format
 * pattern, the arguments also fill the message key's placeholders.
 */
public final class Validate {

    /**
     * A private constructor, so the class holds static methods only.
     */
    private Validate() {
    }

    public static void notNull(final Object object, final String message, final Object... args) {
        notNull(object, ErrorMessageKey.NULL_ARGUMENT, message, args);
    }

    public static void notNull(final Object object, final ErrorMessageKey messageKey, final String message,
                               final Object... args) {
        isTrue(object != null, messageKey, message, args);
    }

    public static void notBlank(final String text, final String message, final Object... args) {
        notBlank(text, ErrorMessageKey.BLANK_ARGUMENT, message, args);
    }

    public static void notBlank(final String text, final ErrorMessageKey messageKey, final String message,
                                final Object... args) {
        // isNotBlank fails for null, the empty string and whitespace-only text.
        isTrue(StringUtils.isNotBlank(text), messageKey, message, args);
    }

    public static void notEmpty(final Collection<?> collection, final String message, final Object... args) {
        // A null collection fails the same way as an empty one.
        isTrue(collection != null && !collection.isEmpty(), ErrorMessageKey.BLANK_ARGUMENT, message, args);
    }

    public static void isTrue(final boolean expression, final ErrorMessageKey messageKey, final String message,
                              final Object... args) {
        // When the check passes, the method returns with no effect.
        if (!expression) {
            throw new IllegalInputException(message, messageKey, args);
        }
    }
}
