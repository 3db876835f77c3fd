/*
 * Carries the outcome of a transaction request: a status plus, depending on the case, a stored id,
 * transaction id, reservation id, error message and creation date. Instances are built only
 * through the static of overloads, which all delegate to ofAll. There are no setters, so values
 * are fixed once built. Fields an overload does not take stay null, so callers must expect null
 * from most getters.
 */
package com.bridalio.vault.service.transaction;

import org.joda.time.DateTime;

public class TransactionInfo {

    private TransactionStatus status;
    private Long id;
    private String transactionId;
    private String reservationId;
    private String errorMessage;
    private DateTime createdDate;

    /**
     * Overloads that take a Long id describe a stored transaction and leave errorMessage null.
     */
    public static TransactionInfo of(TransactionStatus status, Long id, String transactionId) {
        return ofAll(status, id, transactionId, null, null, null);
    }

    public static TransactionInfo of(TransactionStatus status, Long id, String transactionId, DateTime createdDate) {
        return ofAll(status, id, transactionId, null, null, createdDate);
    }

    public static TransactionInfo of(TransactionStatus status, Long id, String transactionId, String reservationId,
                                     DateTime createdDate) {
        return ofAll(status, id, transactionId, reservationId, null, createdDate);
    }

    public static TransactionInfo of(TransactionStatus status, Long id, String transactionId, String reservationId) {
        return ofAll(status, id, transactionId, reservationId, null, null);
    }

    /**
     * Overloads without an id carry an error message instead and leave both id and createdDate
     * null.
     */
    public static TransactionInfo of(TransactionStatus status, String transactionId, String errorMessage) {
        return ofAll(status, null, transactionId, null, errorMessage, null);
    }

    public static TransactionInfo of(TransactionStatus status, String transactionId, String reservationId,
                                     String errorMessage) {
        return ofAll(status, null, transactionId, reservationId, errorMessage, null);
    }

    /**
     * Sets all six fields in one place; every of overload passes null for what it does not accept.
     */
    private static TransactionInfo ofAll(TransactionStatus status,
                                         Long id,
                                         String transactionId,
                                         String reservationId,
                                         String errorMessage,
                                         DateTime createdDate) {
        TransactionInfo result = new TransactionInfo();
        result.status = status;
        result.id = id;
        result.transactionId = transactionId;
        result.reservationId = reservationId;
        result.errorMessage = errorMessage;
        result.createdDate = createdDate;
        return result;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public Long getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReservationId() {
        return reservationId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public enum TransactionStatus {
        SUCCESS,
        DUPLICATE_REQUEST_OK,
        FAILED
    }
}
