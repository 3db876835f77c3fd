/*
 * Declares the persistence queries for customers and the records tied to them: single lookups by
 * id, GUID or lookup key, full and active customer listings, filtered searches returning
 * FilterResult, money-account history, reservations and open transactions over date ranges, batch
 * fetches by ids or GUIDs, and entitlement and shared-subject access. It extends BaseDao, so
 * implementations also carry its generic operations.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.subject.SharedSubject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public interface CustomerDao extends BaseDao {

    Customer getCustomer(Long customerId);

    FilterResult<Customer> findByFilter(String query, BaseFilter filter);

    Customer findByGuid(String guid);

    Customer findByLookupKey(String lookupKey);

    Scroll<Customer> getAllCustomers();

    List<Customer> getAllActiveCustomers();

    FilterResult<Customer> filterCustomers(String guid, String name, String lookupKey, CustomerState state, BigDecimal balance, Operator operator, BaseFilter filter);

    /**
     * Beyond the parameters of the API user service's merchant-history query, this takes an amount
     * range, fromAmount to toAmount.
     */
    FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long apiUserId, DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BigDecimal fromAmount, BigDecimal toAmount, BaseFilter filter);

    OpenTransaction getOpenTransactionForMerchantAndTransactionId(ApiUser merchant, String transactionId);

    FilterResult<MoneyReservationEvent> getCustomerReservations(Long customerId, DateTime fromDate, DateTime toDate,
                                                                BaseFilter baseFilter);

    FilterResult<OpenTransaction> getCustomerOpenTransactions(Long customerId, DateTime fromDate, DateTime toDate,
                                                              BaseFilter baseFilter);

    Reservation getReservation(long reservationId);

    Customer getCustomerAssignedToPeriodicRecharge(Long rechargeId, String customerGuid);

    /**
     * These batch fetches are keyed either by numeric ids or by GUID strings, and getCustomerIds
     * maps a GUID list to ids.
     */
    List<Customer> findByIds(final List<Long> customerIds);

    List<Long> getCustomerIds(List<String> customerGuids);

    List<Customer> findCustomers(List<String> customerGuids);

    List<Customer> getCustomers(List<Long> ids);

    ApiUser getMerchantAccount(long apiUserId);

    /**
     * Returns Optional, so a missing entitlement comes back empty rather than as null;
     * removeUserToEntitlementMapping takes the same GUID key.
     */
    Optional<Entitlement> findEntitlementByCustomerGuid(String customerGuid);

    void removeUserToEntitlementMapping(String customerGuid);

    SharedSubject findSharedSubject(Customer customer);

}
