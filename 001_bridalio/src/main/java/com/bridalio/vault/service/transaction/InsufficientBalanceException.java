package com.bridalio.vault.service.transaction;

/**
 * Thrown when a money account does not hold enough money for the requested withdrawal or payment.
 */
public class InsufficientBalanceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InsufficientBalanceException() {
        super("Insufficient balance");
    }
}
