/*
 * Immutable outcome of an entitlement engine operation, created through the three factories ok,
 * duplicate and processingError. Only a processing error carries a message; the other two set it
 * to null.
 */
package com.bridalio.vault.engine;

/**
 * Result of an entitlement engine operation.
 */
public class OperationResult {

    private enum Status {
        OK,
        DUPLICATE,
        PROCESSING_ERROR
    }

    private final Status status;
    private final String message;

    private OperationResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static OperationResult ok() {
        return new OperationResult(Status.OK, null);
    }

    /**
     * The same operation has already been processed.
     */
    public static OperationResult duplicate() {
        return new OperationResult(Status.DUPLICATE, null);
    }

    public static OperationResult processingError(String message) {
        return new OperationResult(Status.PROCESSING_ERROR, message);
    }
}
