/*
 * Outcome of a quota operation: ok() marks a processed request and duplicateRequest() one
 * processed earlier, and each call returns a new instance holding one status.
 */
package com.bridalio.vault.engine.quota;

/**
 * Result of a quota operation.
 */
public class QuotaOperationResult {

    private enum Status {
        OK,
        DUPLICATE_REQUEST
    }

    private final Status status;

    private QuotaOperationResult(Status status) {
        this.status = status;
    }

    public static QuotaOperationResult ok() {
        return new QuotaOperationResult(Status.OK);
    }

    /**
     * The request has already been processed.
     */
    public static QuotaOperationResult duplicateRequest() {
        return new QuotaOperationResult(Status.DUPLICATE_REQUEST);
    }
}
