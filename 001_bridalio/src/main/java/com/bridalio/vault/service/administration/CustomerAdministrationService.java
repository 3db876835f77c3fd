/*
 * Declares the customer administration operations: creating, updating, enabling, disabling and
 * removing customers, and looking them up by GUID, id or lookup key. It also covers paging through
 * filtered customers and their money account history, debts, reservations and open transactions,
 * importing customers from a stream, and linking users to payment entitlements. Bulk operations
 * take lists of GUIDs or ids, and the filter queries share a BaseFilter argument and return a
 * FilterResult.
 */
package com.bridalio.vault.service.administration;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementRefreshDelta;
import com.bridalio.vault.entitlement.PaymentEntitlement;
import com.bridalio.vault.web.util.Metadata;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public interface CustomerAdministrationService {

	/**
	 * Unlike updateCustomer, creation takes a customer GUID and an initial balance, so within this
	 * interface those two values can only be supplied here.
	 */
	Customer createCustomer(String customerGuid, String name, String lookupKey, CustomerState state, BigDecimal minimumBalance, BigDecimal initialBalance, String paymentProviderAccountId, Metadata metadata);

	void updateCustomer(Long customerId, String name, String lookupKey, CustomerState state, BigDecimal minimumBalance, String paymentProviderAccountId);

	/**
	 * Applies one minimum balance and one state to every customer in the GUID list; name, lookup
	 * key and provider account are not part of this bulk change.
	 */
	void updateCustomers(List<String> customerGuids, BigDecimal minimumBalance, CustomerState state);

	void assignAccount(Long customerId, Long moneyAccountId);

	void enableCustomers(List<Long> customerIds);

	void disableCustomers(List<Long> customerIds);

	void removeCustomers(List<Long> customerIds);

	/**
	 * findCustomer wraps the result in an Optional, while the getCustomer overloads below return a
	 * Customer directly.
	 */
	Optional<Customer> findCustomer(String customerGuid);

	List<Customer> findCustomers(List<String> customerGuids);

	Customer getCustomer(String customerGuid);

	Customer getCustomer(Long id);

	FilterResult<Customer> filterCustomers(String guid, String name, String lookupKey, CustomerState state, BigDecimal balance, Operator operator, BaseFilter filter);

	FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long merchantId, DateTime from, DateTime to, List<CustomerMoneyAccountEventType> customerMoneyAccountEventTypes, BaseFilter filter);

	/**
	 * Same history query as the overload above, with an added amount range given by fromAmount and
	 * toAmount.
	 */
	FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long merchantId, DateTime from, DateTime to, List<CustomerMoneyAccountEventType> customerMoneyAccountEventTypes, BigDecimal fromAmount,
			BigDecimal toAmount, BaseFilter filter);

	List<Debt> getCustomerDebts(Long customerId);

	FilterResult<MoneyReservationEvent> getCustomerReservations(Long customerId, DateTime from, DateTime to, BaseFilter filter);

	FilterResult<OpenTransaction> getCustomerOpenTransactions(Long customerId, DateTime from, DateTime to, BaseFilter filter);

	Customer getCustomerByLookupKey(String lookupKey);

	int importCustomers(InputStream inputStream, Long merchantId, Metadata metadata);

	void createCustomers(List<User> users, PaymentEntitlement entitlement, Metadata metadata, EntitlementRefreshDelta delta);

	Optional<Entitlement> findEntitlementByCustomerGuid(String customerGuid);

	void removeUserToEntitlementMapping(String customerGuid);

	void clearAndRemoveCustomer(Customer customer, Metadata metadata);

}
