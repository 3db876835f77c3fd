/*
 * Exposes the id, name, lookup key and state of the customer opened at a cash desk, reading each
 * from the wrapped entity on every call.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;

/**
 * The customer opened at a cash desk.
 */
public class CustomerModel {

    private final Customer customer;

    public CustomerModel(final Customer customer) {
        this.customer = customer;
    }

    public Long getId() {
        return customer.getId();
    }

    public String getName() {
        return customer.getName();
    }

    public String getLookupKey() {
        return customer.getLookupKey();
    }

    public CustomerState getState() {
        return customer.getState();
    }
}
