/*
 * Holds the values an admin enters when editing a customer: name, lookup key, state, minimum
 * balance and payment provider account id. It does no checks of its own, and each field stays null
 * until its setter is called, so code reading it must handle fields the form left out.
 */
package com.bridalio.vault.web.admin.manage.customer.command;

import com.bridalio.vault.domain.CustomerState;

import java.math.BigDecimal;

public class EditCustomerCommand {

    private String name;
    private String lookupKey;
    private CustomerState state;
    /**
     * Kept as BigDecimal so the money amount avoids binary floating-point rounding.
     */
    private BigDecimal minimumBalance;
    private String paymentProviderAccountId;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(final String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public CustomerState getState() {
        return state;
    }

    public void setState(final CustomerState state) {
        this.state = state;
    }

    public BigDecimal getMinimumBalance() {
        return minimumBalance;
    }

    public void setMinimumBalance(final BigDecimal minimumBalance) {
        this.minimumBalance = minimumBalance;
    }

    public String getPaymentProviderAccountId() {
        return paymentProviderAccountId;
    }

    public void setPaymentProviderAccountId(final String paymentProviderAccountId) {
        this.paymentProviderAccountId = paymentProviderAccountId;
    }
}
