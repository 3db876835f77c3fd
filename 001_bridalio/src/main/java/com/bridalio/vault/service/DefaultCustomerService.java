/*
 * Resolves vault customers from the local DAO and from a user-management component, creating a
 * local customer on demand when configuration allows. Plain lookups go straight to CustomerDao.
 * The "synchronized" lookups first check whether the customer belongs to a shared subject, return
 * shared customers as stored, and otherwise resolve the customer through user management. When
 * user management reports the customer missing, the on-demand flag decides between rethrowing and
 * creating one from the user record, and the user's entitlement type decides whether creation goes
 * through the administration service. Entitlement checks use the same split between shared and
 * individual customers.
 */
package com.bridalio.vault.service;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.dao.CustomerDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.entitlement.EntitlementManagementService;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.exception.EntitlementNotFoundException;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.subject.SharedSubject;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.monitoring.Monitor;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DefaultCustomerService implements CustomerService {

    @Autowired
    private CustomerDao customerDao;

    @Autowired
    private CustomerAdministrationService customerAdministrationService;

    @Autowired
    private ConfigurationService configuration;

    @Autowired
    private EntitlementManagementService entitlementManagementService;

    private UserManagement userManagement;

    @Override
    @Transactional(readOnly = true)
    @Monitor
    public Customer getCustomer(long customerId) {
        // A missing id throws EntityNotFoundException keyed INVALID_CUSTOMER_ID instead of
        // returning null; getCustomerDefaultAccountById and getSynchronizedCustomer(long) rely on
        // this.
        final Customer customer = customerDao.getCustomer(customerId);
        if (customer == null) {
            throw new EntityNotFoundException("Customer id [%d] is invalid", ErrorMessageKey.INVALID_CUSTOMER_ID, customerId);
        }
        return customer;
    }

    @Override
    @Transactional(readOnly = true)
    public FilterResult<Customer> suggestCustomers(String query, BaseFilter filter) {
        Validate.notNull(query, "'query' cannot be null");
        return customerDao.findByFilter(query, filter);
    }

    /**
     * An EntityNotFoundException leaving this method does not roll the transaction back; the
     * lookup goes through user management, not only the local table.
     */
    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer findByLookupKey(String lookupKey) {
        return findCustomerByLookupKey(lookupKey);
    }

    /**
     * Runs under the class-level read-write transaction, which the on-demand creation path
     * reaches.
     */
    @Override
    public Customer findCustomerByLookupKey(String lookupKey) {
        return getSynchronizedCustomerWithUserManagementByLookupKey(lookupKey);
    }

    @Override
    @Transactional(readOnly = true)
    public Customer findByGuid(String guid) {
        Validate.notBlank(guid, "'guid' cannot be blank");

        Customer customer = customerDao.findByGuid(guid);
        if (customer == null) {
            throw new EntityNotFoundException("Customer guid [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_ID, guid);
        }
        return customer;
    }

    @Override
    @Transactional(readOnly = true)
    public MoneyAccount getCustomerDefaultAccountById(long customerId) {
        return getCustomer(customerId).getPersonalMoneyAccount();
    }

    @Override
    public Customer findByCardNumber(String cardNumber) {
        User user = userManagement.getUserByCardNumber(cardNumber);

        Validate.notNull(user, ErrorMessageKey.INVALID_CUSTOMER_CARD_NUMBER, "No user found for cardNumber [%s]", cardNumber);

        // The user's id is used as the customer guid; unlike findByGuid, a null from the DAO is
        // returned unchanged.
        return customerDao.findByGuid(user.getId());
    }

    @Override
    public List<Customer> getAllActiveCustomers() {
        return customerDao.getAllActiveCustomers();
    }

    @Override
    public Customer findByGuidWithReservations(String guid) {
        Customer customer = findByGuid(guid);
        // Forces the open-transactions collection to load while the session is open, so callers
        // can read it after the transaction ends.
        Hibernate.initialize(customer.getOpenTransactions());

        return customer;
    }

    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getSynchronizedCustomer(long customerId) {
        final Customer customer = getCustomer(customerId);
        return getSynchronized(customer, () -> getSynchronizedCustomerWithUserManagementByLookupKey(customer.getLookupKey()));
    }

    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getSynchronizedCustomer(String username) {
        final Customer customer = customerDao.findByLookupKey(username);
        return getSynchronized(customer, () -> getSynchronizedCustomerWithUserManagementByLookupKey(username));
    }

    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getSynchronizedCustomerByGuid(String guid) {
        final Customer customer = customerDao.findByGuid(guid);
        return getSynchronized(customer, () -> getSynchronizedCustomerWithUserManagementByGuid(guid));
    }

    @Override
    public boolean isPrepaidAccountCurrentlyActiveEntitlement(final Customer customer) {
        final EntitlementType entitlementType;

        // Shared customers take their entitlement from the shared subject's mapping. The mapping
        // is refreshed once when absent, and EntitlementNotFoundException is thrown if it is still
        // missing. Other customers need an existing user, whose mapping is fetched or created.
        if (isSharedCustomer(customer)) {
            final SharedSubject sharedSubject = customerDao.findSharedSubject(customer);

            if (!sharedSubject.getEntitlementMapping().isPresent()) {
                entitlementManagementService.refreshSharedEntitlement(sharedSubject.getExternalId());
            }

            entitlementType = sharedSubject.getEntitlementMapping()
                    .orElseThrow(
                            () -> new EntitlementNotFoundException("Entitlement for group ID '%s' has not been found for shared subject '%s'.",
                                    ErrorMessageKey.INVALID_VALUE, sharedSubject.getExternalId(), sharedSubject.getGuid()))
                    .getEntitlement().getType();
        } else {
            final User user = Optional.ofNullable(userManagement.getUserById(customer.getGuid()))
                    .orElseThrow(() -> new IllegalInputException("User with ID '%s' does not exist.", ErrorMessageKey.INVALID_USER_GUID,
                            customer.getGuid()));

            final EntitlementMapping mapping = entitlementManagementService.getOrCreateUserEntitlementMapping(user.getId(),
                    user.getCostCenterId(), Metadata.ypsGuiMetadata());
            entitlementType = mapping.getEntitlement().getType();
        }

        // Only the PAYMENT type yields true; any other entitlement type yields false.
        return entitlementType == EntitlementType.PAYMENT;
    }

    /**
     * The supplier is evaluated lazily, so user management is contacted only for customers that
     * are not shared, including a null customer.
     */
    private Customer getSynchronized(final Customer customer, Supplier<Customer> supplier) {
        // Shared customers are returned "as is".
        if (isSharedCustomer(customer)) {
            return customer;
        }

        return supplier.get();
    }

    private boolean isSharedCustomer(final Customer customer) {
        // A null customer, such as an unknown username from the DAO, counts as not shared and
        // falls through to user management.
        if (customer == null) {
            return false;
        }
        return customerDao.findSharedSubject(customer) != null;
    }

    private Customer getSynchronizedCustomerWithUserManagement(final Supplier<Customer> userManagementSupplier,
            final Supplier<User> userSupplier) {
        // Only EntityNotFoundException is handled. With on-demand creation enabled, the user is
        // fetched, which throws IllegalInputException if absent, and a customer is built from it;
        // with creation disabled the original exception is rethrown. The user supplier is never
        // called when the first lookup succeeds.
        try {
            return userManagementSupplier.get();
        } catch (final EntityNotFoundException e) {
            if (isPaymentAccountCreatedOnDemand()) {
                return createCustomer(userSupplier.get());
            } else {
                throw e;
            }
        }
    }

    private Customer getSynchronizedCustomerWithUserManagementByLookupKey(final String lookupKey) {
        Validate.notBlank(lookupKey, "'lookupKey' cannot be blank");
        return getSynchronizedCustomerWithUserManagement(() -> userManagement.getCustomerByLookupKey(lookupKey),
                () -> getUserByLookupKey(lookupKey));
    }

    private Customer getSynchronizedCustomerWithUserManagementByGuid(final String guid) {
        Validate.notBlank(guid, "'guid' cannot be blank");
        return getSynchronizedCustomerWithUserManagement(() -> userManagement.getCustomerByGuid(guid), () -> getUserByGuid(guid));
    }

    private Customer createCustomer(User user) {
        final EntitlementMapping mapping = entitlementManagementService.getOrCreateUserEntitlementMapping(user.getId(),
                user.getCostCenterId(), Metadata.ypsGuiMetadata());
        // A user whose entitlement is PAYMENT is not created here but looked up again in user
        // management by lookup key. Others get a new customer from the administration service in
        // the ENABLED state, with zero for both amounts and the user id passed as two arguments.
        if (mapping.getEntitlement().getType() == EntitlementType.PAYMENT) {
            return userManagement.getCustomerByLookupKey(user.getLookupKey());
        }
        return customerAdministrationService.createCustomer(user.getId(), user.getDisplayName(), user.getLookupKey(),
                CustomerState.ENABLED, BigDecimal.ZERO, BigDecimal.ZERO, user.getId(), Metadata.ypsGuiMetadata());
    }

    private User getUserByLookupKey(String lookupKey) {
        // Turns a null user into IllegalInputException keyed INVALID_USER_LOOKUP_KEY, which the
        // synchronization path does not catch, unlike EntityNotFoundException.
        return Optional.ofNullable(userManagement.getUserByLookupKey(lookupKey))
                .orElseThrow(() -> new IllegalInputException("User with username '%s' does not exist.",
                        ErrorMessageKey.INVALID_USER_LOOKUP_KEY, lookupKey));
    }

    private User getUserByGuid(final String guid) {
        // Same null handling by guid, keyed INVALID_USER_GUID.
        return Optional.ofNullable(userManagement.getUserById(guid))
                .orElseThrow(() -> new IllegalInputException("User with id '%s' does not exist.", ErrorMessageKey.INVALID_USER_GUID,
                        guid));
    }

    private boolean isPaymentAccountCreatedOnDemand() {
        return configuration.getProperty(ConfigurationProperties.ON_DEMAND_PAYMENT_ACCOUNT_CREATION);
    }

    public void setUserManagement(final UserManagement userManagement) {
        this.userManagement = userManagement;
    }
}
