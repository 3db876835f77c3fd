/*
 * Each check reduces to isTrue, which throws IllegalInputException with the key, the unformatted
 * message and its arguments when its condition is false. The overloads without a key default to
 * NULL_ARGUMENT for notNull and BLANK_ARGUMENT for notBlank and notEmpty.
 */
package com.bridalio.quota.util;

import com.bridalio.quota.shared.exception.ErrorMessageKey;
import com.bridalio.quota.shared.exception.IllegalInputException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks of the quota system; an invalid argument is refused with an {@link IllegalInputException}.
 */
public final class Validate {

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
        // StringUtils.isNotBlank fails on null, on empty text and on whitespace-only text such as
        // "  ".
        isTrue(StringUtils.isNotBlank(text), messageKey, message, args);
    }

    public static void notEmpty(final Collection<?> collection, final String message, final Object... args) {
        // A null collection counts as empty, and there is no overload taking another key.
        isTrue(collection != null && !collection.isEmpty(), ErrorMessageKey.BLANK_ARGUMENT, message, args);
    }

    public static void isTrue(final boolean expression, final ErrorMessageKey messageKey, final String message,
                              final Object... args) {
        if (!expression) {
            // Formatting the message with args is left to the exception.
            throw new IllegalInputException(message, messageKey, args);
        }
    }
}
