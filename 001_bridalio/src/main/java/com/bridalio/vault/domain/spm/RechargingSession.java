/*
 * JPA entity linking a user session at a payment machine to the customer whose personal account is
 * recharged in it. No method sets its fields, so JPA fills them from USER_SESSION_ID and
 * CUSTOMER_ID when loading a row. SpmDepositEvent.of takes its customer from here.
 */
package com.bridalio.vault.domain.spm;

import com.bridalio.vault.domain.Customer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The recharging of a customer's personal account within a user session at a payment machine.
 */
@Entity
@Table(name = "RECHARGING_SESSION")
public class RechargingSession {

    @Id
    @GeneratedValue(generator = "RECHARGING_SESSION_SEQUENCE")
    @SequenceGenerator(name = "RECHARGING_SESSION_SEQUENCE", sequenceName = "RECHARGING_SESSION_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "USER_SESSION_ID")
    private UserSession userSession;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    /**
     * Protected no-argument constructor for JPA; instances come from loading rows.
     */
    protected RechargingSession() {
    }

    public Long getId() {
        return id;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public Customer getCustomer() {
        return customer;
    }
}
