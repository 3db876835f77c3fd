/*
 * Holds a charge that is not a persistence entity: its id, transaction id, date, amount, details
 * and how much of it has been refunded so far. The refunded total starts at zero and grows through
 * `addAlreadyRefundedAmount`. The debt registration is kept as a nullable reference but is read
 * and passed in as an Optional. The refundable and debt flags are separate from the other fields
 * and stay false until their setters are called.
 */
package com.bridalio.vault.domain.cashdesk;

import com.bridalio.vault.domain.audit.DebtRegistrationEvent;

import java.math.BigDecimal;
import java.util.Optional;

import org.joda.time.DateTime;

public class Charge {

    private Long id;

    private String transactionId;

    private DateTime date;

    private BigDecimal amount;

    /**
     * Starts at ZERO so the first `add` works without a null check. Setting it to null through the
     * setter would make `addAlreadyRefundedAmount` throw.
     */
    private BigDecimal amountAlreadyRefunded = BigDecimal.ZERO;

    private String details;

    private DebtRegistrationEvent debtRegistration;

    private boolean refundable;

    /**
     * Kept separately from `debtRegistration`: neither constructor derives it, so a charge with a
     * registration still reports false until `setHasDebt` is called.
     */
    private boolean hasDebt;

    public Charge() {
    }

    /**
     * The Optional argument itself must not be null. An empty Optional is stored as a null field.
     */
    public Charge(Long id, String transactionId, DateTime date, BigDecimal amount, String details,
            Optional<DebtRegistrationEvent> debtRegistration) {
        this.id = id;
        this.transactionId = transactionId;
        this.date = date;
        this.amount = amount;
        this.details = details;
        this.debtRegistration = debtRegistration.orElse(null);
    }

    /**
     * Adds to the running total without comparing it to `amount`: refunds of 10.00 and then 5.50
     * give 15.50, even if the charge was smaller. A null argument throws.
     */
    public void addAlreadyRefundedAmount(BigDecimal amount) {
        this.amountAlreadyRefunded = amountAlreadyRefunded.add(amount);
    }

    public Long getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountAlreadyRefunded() {
        return amountAlreadyRefunded;
    }

    public void setAmountAlreadyRefunded(BigDecimal amountAlreadyRefunded) {
        this.amountAlreadyRefunded = amountAlreadyRefunded;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isRefundable() {
        return refundable;
    }

    public void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    /**
     * Wraps the nullable field in a new Optional on each call.
     */
    public Optional<DebtRegistrationEvent> getDebtRegistration() {
        return Optional.ofNullable(debtRegistration);
    }

    public void setDebtRegistration(DebtRegistrationEvent debtRegistration) {
        this.debtRegistration = debtRegistration;
    }

    public void setHasDebt(boolean hasDebt) {
        this.hasDebt = hasDebt;
    }

    public boolean hasDebt() {
        return hasDebt;
    }

}
