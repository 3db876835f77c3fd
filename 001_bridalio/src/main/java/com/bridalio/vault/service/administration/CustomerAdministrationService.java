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

	Customer createCustomer(String name, String description, String email, CustomerState state, BigDecimal creditLimit, BigDecimal balance, String operatorGuid, Metadata metadata);

	void updateCustomer(Long id, String name, String description, CustomerState state, BigDecimal creditLimit, String operatorGuid);

	void updateCustomers(List<String> customerNames, BigDecimal creditLimit, CustomerState state);

	void assignAccount(Long customerId, Long itemId);

	void enableCustomers(List<Long> customerIds);

	void disableCustomers(List<Long> customerIds);

	void removeCustomers(List<Long> customerIds);

	Optional<Customer> findCustomer(String username);

	List<Customer> findCustomers(List<String> customerNames);

	Customer getCustomer(String username);

	Customer getCustomer(Long id);

	FilterResult<Customer> filterCustomers(String search, String assignement, String operator, CustomerState status, BigDecimal balance, Operator operatorEnum, BaseFilter filter);

	FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long moneyAccountEventId, DateTime from, DateTime to, List<CustomerMoneyAccountEventType> customerMoneyAccountEventTypes, BaseFilter filter);

	FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long moneyAccountEventId, DateTime from, DateTime to, List<CustomerMoneyAccountEventType> customerMoneyAccountEventTypes, BigDecimal value,
			BigDecimal balance, BaseFilter filter);

	List<Debt> getCustomerDebts(Long customerId);

	FilterResult<MoneyReservationEvent> getCustomerReservations(Long customerId, DateTime from, DateTime to, BaseFilter filter);

	FilterResult<OpenTransaction> getCustomerOpenTransactions(Long customerId, DateTime from, DateTime to, BaseFilter filter);

	Customer getCustomerByLookupKey(String operatorLookupKey);

	int importCustomers(InputStream inputStream, Long importId, Metadata metadata);

	void createCustomers(List<User> importedUsersList, PaymentEntitlement entitlement, Metadata metadata, EntitlementRefreshDelta delta);

	Optional<Entitlement> findEntitlementByCustomerGuid(String customerGuid);

	void removeUserToEntitlementMapping(String entitlementId);

	void clearAndRemoveCustomer(Customer customer, Metadata metadata);

}
