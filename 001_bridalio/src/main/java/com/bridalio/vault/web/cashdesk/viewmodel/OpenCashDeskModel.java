/*
 * Extends the cash desk row with the customer opened at the desk, that customer's personal and
 * virtual accounts, and the id of the desk's merchant. The one-argument constructor covers a desk
 * with no open customer: null customer and account, and an empty list of virtual accounts.
 * hasOpenAccount looks only at the customer.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.cashdesk.CashDesk;

import java.util.Collection;
import java.util.Collections;

/**
 * The cash desk an operator works at, with the customer opened at it (if any) and the customer's accounts.
 */
public class OpenCashDeskModel extends CashDeskModel {

    private final CustomerModel customer;
    private final AccountModel personalAccount;
    private final Collection<VirtualAccountModel> virtualAccounts;
    private final Long merchantId;

    public OpenCashDeskModel(final CashDesk cashDesk) {
        this(cashDesk, null, null, Collections.emptyList());
    }

    public OpenCashDeskModel(final CashDesk cashDesk, final Customer customer, final AccountModel personalAccount,
                             final Collection<VirtualAccountModel> virtualAccounts) {
        super(cashDesk);
        // A null customer stays null and is not wrapped, which is what hasOpenAccount tests.
        this.customer = customer != null ? new CustomerModel(customer) : null;
        this.personalAccount = personalAccount;
        this.virtualAccounts = virtualAccounts;
        // Read once at construction; null when the desk has no merchant.
        this.merchantId = cashDesk.getMerchant() != null ? cashDesk.getMerchant().getId() : null;
    }

    public boolean hasOpenAccount() {
        return customer != null;
    }

    public CustomerModel getCustomer() {
        return customer;
    }

    public AccountModel getPersonalAccount() {
        return personalAccount;
    }

    public Collection<VirtualAccountModel> getVirtualAccounts() {
        return virtualAccounts;
    }

    /**
     * The merchant of a MERCHANT cash desk.
     */
    public Long getMerchantId() {
        return merchantId;
    }
}
