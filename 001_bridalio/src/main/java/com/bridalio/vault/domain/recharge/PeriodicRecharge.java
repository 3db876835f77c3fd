/*
 * Describes a named periodic recharge tied to one merchant and to the customers it applies to,
 * with an enabled or disabled state. Customers are linked from the Customer side; this entity only
 * exposes the set and can switch itself to DISABLED.
 */
package com.bridalio.vault.domain.recharge;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A periodic recharge of the virtual accounts (of the merchant) of the customers assigned to it.
 */
@Entity
@Table(name = "PERIODIC_RECHARGE")
public class PeriodicRecharge {

    @Id
    @GeneratedValue(generator = "PERIODIC_RECHARGE_SEQUENCE")
    @SequenceGenerator(name = "PERIODIC_RECHARGE_SEQUENCE", sequenceName = "PERIODIC_RECHARGE_SEQUENCE")
    private Long id;

    /**
     * Declared unique, so two recharges cannot share a name.
     */
    @Column(name = "NAME", unique = true)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private RechargeState state;

    @ManyToOne
    @JoinColumn(name = "MERCHANT_ID")
    private ApiUser merchant;

    // the join table customer_recharges is owned by Customer.periodicRecharges
    @ManyToMany(mappedBy = "periodicRecharges")
    private Set<Customer> customers = new HashSet<>();

    protected PeriodicRecharge() {
    }

    /**
     * Sets DISABLED whatever the current state.
     */
    public void disable() {
        this.state = RechargeState.DISABLED;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RechargeState getState() {
        return state;
    }

    public ApiUser getMerchant() {
        return merchant;
    }

    /**
     * This is the inverse side of the many-to-many, so adding or removing customers here alone is
     * not saved; change Customer.periodicRecharges instead.
     */
    public Set<Customer> getCustomers() {
        return customers;
    }
}
