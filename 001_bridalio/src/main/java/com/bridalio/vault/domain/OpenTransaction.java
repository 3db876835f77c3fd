/*
 * Keeps an API user's transaction with a customer, identified by the id the API user gave,
 * together with its reservations. The of factories here and in Reservation link each new child
 * into its parent's list. That way the sums here and in Customer include it before any reload. The
 * amounts are recomputed from the reservations on each call.
 */
package com.bridalio.vault.domain;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A transaction of an API user with reservations on the customer's accounts that has been neither settled nor cancelled yet.
 */
@Entity
@Table(name = "OPEN_TRANSACTION")
public class OpenTransaction {

    @Id
    @GeneratedValue(generator = "OPEN_TRANSACTION_SEQUENCE")
    @SequenceGenerator(name = "OPEN_TRANSACTION_SEQUENCE", sequenceName = "OPEN_TRANSACTION_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID", nullable = false)
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "API_USER_ID", nullable = false)
    private ApiUser merchantAccount;

    // the transaction id given by the API user
    @Column(name = "PROVIDED_ID", nullable = false)
    private String providedId;

    /**
     * Set once by of to the current UTC time and never changed, since there is no setter.
     */
    @Column(name = "CREATED_DATE")
    private DateTime createdDate;

    // deleting the transaction (settle, cancel) deletes its reservations
    @OneToMany(mappedBy = "openTransaction", cascade = CascadeType.REMOVE)
    private List<Reservation> reservations = new ArrayList<>();

    protected OpenTransaction() {
    }

    /**
     * Adds itself to the customer's open transactions so that
     * Customer.getOpenTransactionByProvidedId and getReservedPersonalAmount see it right away. The
     * id stays null until the transaction is persisted.
     */
    public static OpenTransaction of(Customer customer, ApiUser merchantAccount, String providedId) {
        OpenTransaction transaction = new OpenTransaction();
        transaction.customer = customer;
        transaction.merchantAccount = merchantAccount;
        transaction.providedId = providedId;
        transaction.createdDate = DateUtil.nowUtc();
        customer.getOpenTransactions().add(transaction);
        return transaction;
    }

    public Reservation getReservationByProvidedId(String reservationId) {
        for (Reservation reservation : reservations) {
            // PROVIDED_ID is not nullable and unique per transaction, so at most one reservation
            // matches; the method returns null when none does.
            if (reservation.getProvidedId().equals(reservationId)) {
                return reservation;
            }
        }
        return null;
    }

    public BigDecimal getAmount() {
        // For example, reservations of virtual 4 with personal 6 and of virtual 0 with personal 2
        // give personal 8, virtual 4 and an amount of 12.
        return getReservedPersonalAmount().add(getReservedVirtualAmount());
    }

    public BigDecimal getReservedPersonalAmount() {
        BigDecimal amount = BigDecimal.ZERO;
        for (Reservation reservation : reservations) {
            amount = amount.add(reservation.getPersonalAmount());
        }
        return amount;
    }

    public BigDecimal getReservedVirtualAmount() {
        BigDecimal amount = BigDecimal.ZERO;
        for (Reservation reservation : reservations) {
            amount = amount.add(reservation.getVirtualAmount());
        }
        return amount;
    }

    public Long getId() {
        return id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public ApiUser getMerchantAccount() {
        return merchantAccount;
    }

    public String getProvidedId() {
        return providedId;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    /**
     * Returns the live list, to which Reservation.of appends.
     */
    public List<Reservation> getReservations() {
        return reservations;
    }
}
