/*
 * Records one part of an open transaction, split into a virtual and a personal amount, under the
 * id the API user gave it. The of factory links the new reservation into its transaction's list so
 * that the transaction's totals include it at once. The unique constraint allows each provided id
 * only once per transaction.
 */
package com.bridalio.vault.domain;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * An amount reserved on the customer's virtual and personal accounts within an open transaction.
 */
@Entity
// DefaultTransactionProcessingService recognizes a concurrent duplicate reservation by this constraint's name
@Table(name = "RESERVATION", uniqueConstraints =
        @UniqueConstraint(name = "UNIQUE_RESERVATION", columnNames = {"OPEN_TRANSACTION_ID", "PROVIDED_ID"}))
public class Reservation {

    @Id
    @GeneratedValue(generator = "RESERVATION_SEQUENCE")
    @SequenceGenerator(name = "RESERVATION_SEQUENCE", sequenceName = "RESERVATION_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "OPEN_TRANSACTION_ID", nullable = false)
    private OpenTransaction openTransaction;

    // the reservation id given by the API user
    @Column(name = "PROVIDED_ID", nullable = false)
    private String providedId;

    // These are the parts reserved on the virtual account and on the personal account; both are
    // required, and their sum is the reservation's amount.
    @Column(name = "VIRTUAL_AMOUNT", nullable = false)
    private BigDecimal virtualAmount;

    @Column(name = "PERSONAL_AMOUNT", nullable = false)
    private BigDecimal personalAmount;

    protected Reservation() {
    }

    // The amounts are not checked here, so the caller chooses the split. The id stays null until
    // the reservation is persisted.
    public static Reservation of(OpenTransaction openTransaction, BigDecimal virtualAmount, BigDecimal personalAmount,
                                 String providedId) {
        Reservation reservation = new Reservation();
        reservation.openTransaction = openTransaction;
        reservation.virtualAmount = virtualAmount;
        reservation.personalAmount = personalAmount;
        reservation.providedId = providedId;
        openTransaction.getReservations().add(reservation);
        return reservation;
    }

    public BigDecimal getAmount() {
        // For example, virtual 4 with personal 6 gives 10.
        return virtualAmount.add(personalAmount);
    }

    public Long getId() {
        return id;
    }

    public OpenTransaction getOpenTransaction() {
        return openTransaction;
    }

    public String getProvidedId() {
        return providedId;
    }

    public BigDecimal getVirtualAmount() {
        return virtualAmount;
    }

    public BigDecimal getPersonalAmount() {
        return personalAmount;
    }
}
