/*
 * Checked exception wrapping a failed reflective controller-method call.
 */
package com.bridalio.fpb.server;

public class MethodCallFailedException extends Exception {

    public MethodCallFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
