/*
 * Declares customer operations: lookups by id, guid, lookup key, card number and search text,
 * "synchronized" lookups, and a check of whether a customer's entitlement is of the PAYMENT type.
 */
package com.bridalio.vault.service;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.MoneyAccount;

import java.util.List;

public interface CustomerService {

    Customer getCustomer(long customerId);

    FilterResult<Customer> suggestCustomers(String query, BaseFilter filter);

    Customer findByGuid(String guid);

    Customer findByLookupKey(String lookupKey);

    Customer findCustomerByLookupKey(String lookupKey);

    Customer findByCardNumber(String cardNumber);

    MoneyAccount getCustomerDefaultAccountById(long customerId);

    List<Customer> getAllActiveCustomers();

    Customer findByGuidWithReservations(String guid);

    /**
     * In DefaultCustomerService, synchronized lookups return shared customers unchanged and
     * resolve all others through user management.
     */
    Customer getSynchronizedCustomer(long customerId);

    Customer getSynchronizedCustomer(String username);

    Customer getSynchronizedCustomerByGuid(String guid);

    boolean isPrepaidAccountCurrentlyActiveEntitlement(Customer customer);
}
