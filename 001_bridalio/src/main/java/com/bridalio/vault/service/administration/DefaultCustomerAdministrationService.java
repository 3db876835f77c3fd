/*
 * Administers customer records: creating them one at a time, in bulk from user entries, or from an
 * uploaded CSV file; updating them and changing their state; assigning money accounts; and
 * querying them through the customer DAO. Each creation path saves the customer, asks the money
 * account administration service for a personal account, and then funds it. Funding is either a
 * virtual-account top-up from a merchant API user looked up by a fixed name, or, on import, a
 * personal deposit or debt. State changes go through the Customer's enable, disable and remove
 * methods, and both getCustomer lookups report REMOVED customers as not found. Database uniqueness
 * violations on guid or lookup key are caught and rethrown as IllegalInputException with duplicate
 * or import error keys.
 */
package com.bridalio.vault.service.administration;

import static com.bridalio.vault.domain.CustomerState.ENABLED;
import static com.bridalio.vault.domain.CustomerState.REMOVED;
import static com.bridalio.vault.exception.ErrorMessageKey.CANNOT_REMOVE_CUSTOMER_WITH_RESERVATIONS;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_INVALID_FILE_FORMAT;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_INVALID_GUID;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_INVALID_LOOKUP_KEY;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_INVALID_NAME;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_INVALID_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.CUSTOMER_IMPORT_NON_UNIQUE_CUSTOMER;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CUSTOMER;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CUSTOMER_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CUSTOMER_ID_DUPLICATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_MONEY_ACCOUNT_TYPE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_USER_GUID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_VALUE;
import static com.bridalio.vault.util.Validate.isTrue;
import static com.bridalio.vault.util.Validate.notNull;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opencsv.CSVReader;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.dao.CustomerDao;
import com.bridalio.vault.dao.MoneyAccountDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.MoneyAccountType;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementRefreshDelta;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.entitlement.PaymentEntitlement;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.service.paymentsystem.TransactionProcessingService;
import com.bridalio.vault.service.paymentsystem.VirtualAccountManagementService;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.util.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DefaultCustomerAdministrationService implements CustomerAdministrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCustomerAdministrationService.class);

    @Autowired
    private CustomerDao customerDao;

    @Autowired
    private MoneyAccountAdministrationService moneyAccountAdministrationService;

    @Autowired
    private MoneyAccountDao moneyAccountDao;

    @Autowired
    private ApiUserAdministrationService apiUserAdministrationService;

    @Autowired
    private VirtualAccountManagementService virtualAccountManagementService;

    @Autowired
    private ConfigurationService configuration;

    @Autowired
    private PersonalDepositAndWithdrawalService personalDepositAndWithdrawalService;

    @Autowired
    private TransactionProcessingService transactionProcessingService;

    /**
     * Defaults to true and stays true when no bean with this qualifier exists, because optional
     * field injection leaves the initializer in place; while true, updateCustomer does not apply
     * the lookupKey argument.
     */
    @Autowired(required = false)
    @Qualifier("usesExternalUserManagement")
    private Boolean usesExternalUserManagement = true;

    @Override
    public Customer createCustomer(String customerGuid, String name, String lookupKey, CustomerState state,
            BigDecimal minimumBalance, BigDecimal initialBalance, String paymentProviderAccountId,
            Metadata metadata) {
        LOGGER.debug("Attempting to create customer with [customerGuid:{}, name:{}, lookupKey:{}, state:{}]",
                customerGuid, name, lookupKey, state);
        // The guid is checked only here because updateCustomer works from an existing id and never
        // changes the guid.
        Validate.notBlank(customerGuid, INVALID_CUSTOMER, "customer guid cannot be blank");
        validateCustomerArgs(name, lookupKey, state);

        // The customer is always stored ENABLED, whatever state was requested;
        // updateStateAfterInitialBalance applies the requested state only after the personal
        // account exists and the initial balance has been added.
        Customer customer = Customer.of(customerGuid, name, lookupKey, ENABLED);
        try {
            customerDao.save(customer);

            moneyAccountAdministrationService.createPersonalMoneyAccount(customer, paymentProviderAccountId,
                    minimumBalance);
            // A null initialBalance falls back to the configured default, and zero or negative
            // amounts add nothing.
            addInitialBalance(customer, initialBalance, metadata);

            updateStateAfterInitialBalance(state, customer);
            // Flushing inside the try sends the inserts to the database now, so a duplicate guid
            // or lookup key surfaces here as DataIntegrityViolationException, where the catch
            // below can translate it.
            customerDao.flush();
        } catch (DataIntegrityViolationException e) {
            // handleDataIntegrityException always throws, so the success log and return run only
            // when no violation occurred.
            handleDataIntegrityException(customerGuid, lookupKey, e);
        }

        LOGGER.info("Created customer with [customerGuid:{}, name:{}, lookupKey:{}, state:{}]", customerGuid, name,
                lookupKey, state);
        return customer;
    }

    @Override
    public void updateCustomer(Long customerId, String name, String lookupKey, CustomerState state,
            BigDecimal minimumBalance, String paymentProviderAccountId) {
        LOGGER.debug("Attempting to update customer with [id:{}, name:{}, lookupKey:{}, state:{}]", customerId, name,
                lookupKey, state);

        // The state is written directly through setState, so none of the transition methods used
        // by updateCustomers or removeCustomers run here.
        validateCustomerArgs(name, lookupKey, state);
        // getCustomer throws EntityNotFoundException for unknown or REMOVED ids, so removed
        // customers cannot be updated.
        Customer customer = getCustomer(customerId);
        customer.rename(name);
        customer.setState(state);
        // With external user management on, the supplied lookup key is not applied, though it is
        // still validated above and still quoted in any duplicate error.
        if (!usesExternalUserManagement) {
            customer.changeLookupKey(lookupKey);
        }
        try {
            customerDao.update(customer);
            moneyAccountAdministrationService.updatePersonalMoneyAccount(customer.getPersonalMoneyAccount(),
                    paymentProviderAccountId, minimumBalance);
            // Flushes for the same reason as createCustomer: a rename or lookup key change that
            // collides with another customer fails inside this try block.
            customerDao.flush();
        } catch (DataIntegrityViolationException e) {
            handleDataIntegrityException(customer.getGuid(), lookupKey, e);
        }

        LOGGER.debug("Updated customer with [id:{}, guid:{}, name:{}, lookupKey:{}, state:{}]", customerId,
                customer.getGuid(), name, lookupKey, state);
    }

    @Override
    public void updateCustomers(List<String> customerGuids, BigDecimal minimumBalance, CustomerState state) {
        LOGGER.debug("Attempting to update customers with guids [{}] to minimumBalance [{}] and state [{}]",
                customerGuids, minimumBalance, state);

        notNull(customerGuids, "customerGuids cannot be null");
        isTrue(!customerGuids.isEmpty(), INVALID_VALUE, "customer guids cannot be empty");
        // At least one change must be given; with both null the loop would only reload and re-save
        // each customer.
        isTrue(minimumBalance != null || state != null, INVALID_VALUE, "either minimumBalance or state must be specified");

        // Customers are processed in list order; an unknown or REMOVED guid throws from
        // getCustomer and stops the loop, after earlier customers in the list were already changed
        // in this transaction.
        for (String customerGuid : customerGuids) {
            Customer customer = getCustomer(customerGuid);

            // The minimum balance is applied even when the state is omitted or unchanged.
            if (minimumBalance != null) {
                customer.getPersonalMoneyAccount().setMinimumBalance(minimumBalance);
            }

            // A request for the state the customer already has skips the transition methods; for
            // example, DISABLED on a DISABLED customer only updates the minimum balance.
            if (state != null && state != customer.getState()) {
                isTrue(customer.getState() != REMOVED, INVALID_STATE, "cannot change from REMOVED state to %s", state);
                // Unlike removeCustomers, the REMOVED branch makes no open-transaction check and
                // leaves entitlement mappings in place.
                switch (state) {
                    case ENABLED:
                        customer.enable();
                        break;
                    case DISABLED:
                        customer.disable();
                        break;
                    case REMOVED:
                        customer.remove();
                        break;
                    default:
                        // Do nothing
                }
            }

            customerDao.update(customer);
        }

        LOGGER.info("Updated customers with guids [{}] to minimumBalance [{}] and state [{}]", customerGuids,
                minimumBalance, state);
    }

    @Override
    public void assignAccount(Long customerId, Long moneyAccountId) {
        LOGGER.debug("Attempting to assign moneyAccountId [{}] to customerId [{}]", moneyAccountId, customerId);
        // Both lookups throw when the id is not found, and the account's runtime type decides
        // which slot of the customer it fills.
        Customer customer = getCustomer(customerId);
        MoneyAccount moneyAccount = moneyAccountAdministrationService.getMoneyAccount(moneyAccountId);
        // A customer may hold at most one personal account and at most one virtual account per
        // merchant API user; a second of either is rejected with INVALID_MONEY_ACCOUNT_TYPE.
        if (moneyAccount instanceof PersonalMoneyAccount) {
            if (customer.getPersonalMoneyAccount() != null) {
                throw new IllegalInputException("Customer already has %s account", INVALID_MONEY_ACCOUNT_TYPE,
                        MoneyAccountType.PERSONAL);
            }
            customer.setPersonalMoneyAccount((PersonalMoneyAccount) moneyAccount);

        } else if (moneyAccount instanceof VirtualMoneyAccount) {
            VirtualMoneyAccount virtualMoneyAccount = (VirtualMoneyAccount) moneyAccount;
            if (customer.getVirtualAccountFor(virtualMoneyAccount.getMerchantAccount()) != null) {
                throw new IllegalInputException("Customer already has %s account for API user [%s]",
                        INVALID_MONEY_ACCOUNT_TYPE, MoneyAccountType.VIRTUAL,
                        virtualMoneyAccount.getMerchantAccount().getName());
            }
            customer.addVirtualMoneyAccount(virtualMoneyAccount);
        } else {
            // Any other MoneyAccount subtype is rejected, and the message quotes its type value.
            throw new IllegalArgumentException("Unknown value: " + moneyAccount.getType());
        }
        LOGGER.info("Assigned moneyAccountId [{}] to customerId [{}]", moneyAccountId, customerId);
    }

    @Override
    public void enableCustomers(List<Long> customerIds) {
        LOGGER.debug("Attempting to enable customerIds [{}]", customerIds);
        notNull(customerIds, "customerIds cannot be null");
        // No prior-state check is made, so any non-removed customer can be enabled; a REMOVED or
        // unknown id fails in getCustomer and stops the loop.
        for (Long customerId : customerIds) {
            Customer customer = getCustomer(customerId);
            customer.enable();
            customerDao.update(customer);
        }
        LOGGER.info("Enabled customerIds [{}]", customerIds);
    }

    @Override
    public void disableCustomers(List<Long> customerIds) {
        LOGGER.debug("Attempting to disable customerIds [{}]", customerIds);
        notNull(customerIds, "customerIds cannot be null");
        // Same loop as enableCustomers: the first unknown or REMOVED id aborts the rest of the
        // list.
        for (Long customerId : customerIds) {
            Customer customer = getCustomer(customerId);
            customer.disable();
            customerDao.update(customer);
        }

        LOGGER.info("Disabled customerIds [{}]", customerIds);

    }

    @Override
    public void removeCustomers(List<Long> customerIds) {
        LOGGER.debug("Attempting to remove customerIds [{}]", customerIds);
        notNull(customerIds, "customerIds cannot be null");
        // The first customer that still has open transactions throws and stops the loop, so
        // customers earlier in the list have already been marked removed in this transaction.
        for (Long customerId : customerIds) {
            Customer customer = getCustomer(customerId);
            validateCustomerHasNoOpenTransactions(customer);
            customer.remove();
            customerDao.update(customer);
            // Only a PAYMENT-type entitlement mapping is deleted; a customer with no entitlement
            // just gets an info log.
            removePaymentUserToEntitlementMapping(customer.getGuid());
        }

        LOGGER.info("Removed customerIds [{}]", customerIds);
    }

    @Override
    public Customer getCustomer(Long customerId) {
        Validate.notNull(customerId, "customerId cannot be null");
        Customer customer = customerDao.getCustomer(customerId);
        // A REMOVED customer is treated exactly like a missing one, so this method never returns
        // removed records.
        if (customer == null || customer.getState() == REMOVED) {
            throw new EntityNotFoundException("Customer for id [%d] not found", INVALID_CUSTOMER_ID, customerId);
        }
        return customer;
    }

    @Override
    public Optional<Customer> findCustomer(String customerGuid) {
        // Unlike getCustomer(String), this also returns REMOVED customers, and it signals absence
        // with an empty Optional instead of an exception.
        final Customer customer = customerDao.findByGuid(customerGuid);
        return Optional.ofNullable(customer);
    }

    @Override
    public List<Customer> findCustomers(List<String> guids) {
        // Null or empty input returns a new empty list without querying the DAO.
        if (guids == null || guids.isEmpty()) {
            return Lists.newArrayList();
        }
        return customerDao.findCustomers(guids);
    }

    /**
     * Excluding EntityNotFoundException from rollback lets a caller inside an existing transaction
     * catch a missing-customer error and still commit; without it, the shared transaction would be
     * marked rollback-only.
     */
    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getCustomer(String customerGuid) {
        final Customer customer = customerDao.findByGuid(customerGuid);

        if (customer == null || customer.getState() == REMOVED) {
            throw new EntityNotFoundException("Customer for guid [%s] not found", INVALID_CUSTOMER_ID, customerGuid);
        }

        return customer;
    }

    @Override
    public FilterResult<Customer> filterCustomers(String guid, String name, String lookupKey, CustomerState state,
            BigDecimal balance, Operator operator, BaseFilter filter) {
        return customerDao.filterCustomers(guid, name, lookupKey, state, balance, operator, filter);
    }

    @Override
    public FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long merchantId,
            DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BaseFilter filter) {
        // Delegates with null amount bounds, so no amount range is passed on.
        return filterCustomerHistory(customerId, merchantId, fromDate, toDate, types, null, null, filter);
    }

    @Override
    public FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(Long customerId, Long merchantId,
            DateTime fromDate, DateTime toDate, List<CustomerMoneyAccountEventType> types, BigDecimal fromAmount,
            BigDecimal toAmount, BaseFilter filter) {
        return customerDao.filterCustomerHistory(customerId, merchantId, fromDate, toDate, types, fromAmount, toAmount,
                filter);
    }

    @Override
    public List<Debt> getCustomerDebts(Long customerId) {
        final Customer customer = getCustomer(customerId);
        // Returns an immutable copy, so callers cannot change the customer's debt collection
        // through the result.
        return ImmutableList.copyOf(customer.getDebts());
    }

    @Override
    public FilterResult<MoneyReservationEvent> getCustomerReservations(Long customerId, DateTime fromDate,
            DateTime toDate, BaseFilter filter) {
        return customerDao.getCustomerReservations(customerId, fromDate, toDate, filter);
    }

    @Override
    public FilterResult<OpenTransaction> getCustomerOpenTransactions(Long customerId, DateTime fromDate,
            DateTime toDate, BaseFilter filter) {
        return customerDao.getCustomerOpenTransactions(customerId, fromDate, toDate, filter);
    }

    @Override
    public Customer getCustomerByLookupKey(String lookupKey) {
        // No REMOVED check is made here, unlike the getCustomer lookups.
        return customerDao.findByLookupKey(lookupKey);
    }

    @Override
    public int importCustomers(InputStream inputStream, Long merchantId, Metadata metadata) {
        LOGGER.debug("Attempting to import customers");

        int importedCustomerCount = 0;
        // The merchant is resolved once for the whole file and is used only for rows with a
        // negative initial balance.
        ApiUser merchantAccount = apiUserAdministrationService.getActiveApiUser(merchantId);

        // BOMInputStream drops a leading byte order mark so it does not end up in the first row's
        // guid; try-with-resources closes the reader and the wrapped stream on every exit.
        try (CSVReader csvReader = new CSVReader(
                new InputStreamReader(new BOMInputStream(inputStream), Charset.forName("UTF-8")))) {

            String[] line;
            while ((line = csvReader.readNext()) != null) {
                // Columns are guid, lookupKey, name, initialBalance, then optional state and
                // minimumBalance; for example, the row "g1, k1, Name, -5" gets state ENABLED and
                // minimum balance 0 and goes to initialImportDebt with -5, while a three-column
                // row fails here.
                Validate.isTrue(line.length >= 4, CUSTOMER_IMPORT_INVALID_FILE_FORMAT,
                        "Line [%s] is not valid. At least 4 values are expected.", Joiner.on(",").join(line));

                String guid = StringUtils.trim(line[0]);
                String lookupKey = StringUtils.trim(line[1]);
                String name = StringUtils.trim(line[2]);

                // The balance is parsed before the other fields are validated, so a bad number is
                // reported even when the name or lookup key is also blank.
                BigDecimal initialBalance = parseImportedBalance(guid, line[3]);
                // Column five must match a CustomerState constant exactly after trimming; for
                // example, "DISABLED" is accepted and "disabled" is rejected.
                CustomerState state = (line.length >= 5) ? parseImportState(line[4]) : CustomerState.ENABLED;
                BigDecimal minimumBalance = (line.length >= 6) ? parseImportedBalance(guid, line[5]) : BigDecimal.ZERO;

                validateCustomerToImport(guid, lookupKey, name, state);

                importCustomer(guid, lookupKey, name, initialBalance, state, minimumBalance, merchantAccount, metadata);
                // Rows are imported in file order and the first invalid row throws, so the count
                // is returned only when every row succeeded.
                importedCustomerCount++;
            }
        } catch (IOException e) {
            // Stream read errors are reported with the same file-format key as malformed rows.
            throw new IllegalInputException(e, "Error during processing of input file.",
                    CUSTOMER_IMPORT_INVALID_FILE_FORMAT);
        }

        LOGGER.info("Imported {} customers", importedCustomerCount);
        return importedCustomerCount;
    }

    @Override
    public void createCustomers(List<User> users, PaymentEntitlement entitlement, Metadata metadata,
            EntitlementRefreshDelta progressDelta) {
        // The balance comes from the entitlement if set, otherwise from configuration, and is
        // resolved once for all users.
        final BigDecimal initialBalance = entitlement.getInitialBalance() != null ? entitlement.getInitialBalance()
                : configuration.getProperty(ConfigurationProperties.INITIAL_ACCOUNT_BALANCE);

        // The funding merchant is looked up once by its fixed name; if none exists,
        // addInitialBalance skips funding for every user.
        final ApiUser safeqMerchant = apiUserAdministrationService.getApiUserByName("safeq");

        int count = 0;
        for (User user : users) {
            LOGGER.debug("Attempting to create customer from user [userId:{}, name:{}, lookupKey:{}]", user.getId(),
                    user.getDisplayName(), user.getLookupKey());
            // count++ tests the old value, so the session is flushed and cleared before the 1st,
            // 21st, 41st user and so on; after clear, customers saved in earlier batches are no
            // longer managed by the session.
            if (count++ % 20 == 0) { // flush and clear after each 20 inserts
                customerDao.flush();
                customerDao.clear();
            }

            Validate.notBlank(user.getId(), INVALID_USER_GUID, "user ID cannot be blank");
            validateCustomerArgs(user.getDisplayName(), user.getLookupKey(), CustomerState.ENABLED);

            // The user's id becomes the customer guid, and every bulk-created customer starts
            // ENABLED.
            final Customer customer = Customer.of(user.getId(), user.getDisplayName(), user.getLookupKey(),
                    CustomerState.ENABLED);
            // Copied into a new HashSet, so the customer does not share the entitlement's recharge
            // collection.
            customer.setPeriodicRecharges(Sets.newHashSet(entitlement.getRecharges()));
            customerDao.save(customer);

            // The user's lookup key is also passed as the payment provider account id.
            moneyAccountAdministrationService.createPersonalMoneyAccount(customer, user.getLookupKey(),
                    entitlement.getMinimumBalance());
            // Uses the four-argument overload, which calls initialBalance on the virtual account
            // service rather than the increaseBalance call used by createCustomer.
            addInitialBalance(customer, initialBalance, safeqMerchant, metadata);

            LOGGER.info("Created customer from user [customerGuid:{}, name:{}, lookupKey:{}, state:{}]", user.getId(),
                    user.getDisplayName(), user.getLookupKey());

            // Called once per created user, after that user's account and balance are in place.
            progressDelta.incrementProcessedWithTerminatedCheck();
        }
    }

    @Override
    public Optional<Entitlement> findEntitlementByCustomerGuid(String customerGuid) {
        return customerDao.findEntitlementByCustomerGuid(customerGuid);
    }

    @Override
    public void removeUserToEntitlementMapping(String customerGuid) {
        customerDao.removeUserToEntitlementMapping(customerGuid);
    }

    @Override
    public void clearAndRemoveCustomer(Customer customer, Metadata metadata) {
        LOGGER.debug("Attempting to clear and remove customer (customer ID: '{}').", customer.getId());
        // Open transactions are cancelled, debts annulled and balances cleared while the customer
        // keeps its current state; only then is it marked REMOVED and saved, so, unlike
        // removeCustomers, open transactions do not block removal.
        transactionProcessingService.cancelAllOpenTransactions(customer, metadata);
        personalDepositAndWithdrawalService.annulDebts(customer, metadata);
        personalDepositAndWithdrawalService.clearAllBalances(customer, metadata);
        customer.remove();
        customerDao.save(customer);
        LOGGER.info("Customer (customer ID: '{}') has been cleared and removed.", customer.getId());
    }

    private void addInitialBalance(Customer customer, BigDecimal initialBalance, ApiUser safeqMerchant,
            Metadata metadata) {
        // Adds nothing unless the amount is strictly positive and the merchant exists; for
        // example, 0 or -3 is skipped silently.
        if (initialBalance != null && initialBalance.compareTo(BigDecimal.ZERO) > 0 && safeqMerchant != null) {
            virtualAccountManagementService.initialBalance(customer, safeqMerchant, initialBalance, null, metadata);
        }
    }

    /**
     * Deletes the mapping only when the customer's entitlement is of PAYMENT type; other
     * entitlement types stay assigned.
     */
    private void removePaymentUserToEntitlementMapping(String userId) {
        Optional<Entitlement> entitlement = findEntitlementByCustomerGuid(userId);
        if (!entitlement.isPresent()) {
            LOGGER.info("User 'id:{}' does not have assigned any entitlement.", userId);
            return;
        }
        if (entitlement.get().getType() == EntitlementType.PAYMENT) {
            removeUserToEntitlementMapping(userId);
        }
    }

    private void updateStateAfterInitialBalance(CustomerState state, Customer customer) {
        // Only non-ENABLED states need a second write, because the customer was already saved
        // ENABLED; DISABLED triggers setState and update, while ENABLED does nothing.
        if (state != CustomerState.ENABLED) {
            customer.setState(state);
            customerDao.update(customer);
        }
    }

    /**
     * Shared by single creation, update and bulk creation with general error keys; import rows go
     * through validateCustomerToImport with import-specific keys.
     */
    private void validateCustomerArgs(String name, String lookupKey, CustomerState state) {
        Validate.notBlank(name, "Name cannot be empty");
        Validate.notBlank(lookupKey, "Lookup key cannot be empty");
        Validate.notNull(state, "CustomerState cannot be null");
    }

    private void validateCustomerHasNoOpenTransactions(Customer customer) {
        // Any entry in the customer's open-transaction collection rejects removal with
        // CANNOT_REMOVE_CUSTOMER_WITH_RESERVATIONS.
        isTrue(customer.getOpenTransactions().isEmpty(), CANNOT_REMOVE_CUSTOMER_WITH_RESERVATIONS,
                "Cannot remove customer with open reservations", customer.getLookupKey());
    }

    private void handleDataIntegrityException(String customerGuid, String lookupKey,
            DataIntegrityViolationException e) {
        LOGGER.info(
                "Customer [guid:{}, lookupKey:{}] not created because customer with that guid/lookupKey already exists",
                customerGuid, lookupKey);
        // Always throws; both identifiers are reported because the violation is not inspected to
        // tell which of the two collided.
        throw new IllegalInputException(e, "CustomerGuid [%s] or lookupKey [%s] already exists",
                INVALID_CUSTOMER_ID_DUPLICATE, customerGuid, lookupKey);
    }

    private void addInitialBalance(Customer customer, BigDecimal initialBalance, Metadata metadata) {
        // Resolution order is the explicit amount, then the configured default; for example, null
        // with a configured 10 adds 10 described as "Initial balance" plus the customer id, while
        // a configured 0 or absent value adds nothing.
        if (initialBalance == null) {
            initialBalance = configuration.getProperty(ConfigurationProperties.INITIAL_ACCOUNT_BALANCE);
        }
        if (initialBalance != null && initialBalance.compareTo(BigDecimal.ZERO) > 0) {
            // The merchant is looked up on every call; if it is absent, the balance is skipped
            // without error.
            ApiUser safeqMerchant = apiUserAdministrationService.getApiUserByName("safeq");
            if (safeqMerchant != null) {
                virtualAccountManagementService.increaseBalance(customer.getGuid(), safeqMerchant.getId(),
                        initialBalance, "Initial balance " + customer.getId(), null, metadata);
            }
        }
    }

    private void validateCustomerToImport(String guid, String lookupKey, String name, CustomerState state) {
        // Each blank field gets its own import error key, so the caller can tell which column of
        // the row was wrong.
        Validate.notBlank(guid, CUSTOMER_IMPORT_INVALID_GUID, "Customer guid is empty", guid);
        Validate.notBlank(lookupKey, CUSTOMER_IMPORT_INVALID_LOOKUP_KEY, "Customer lookupKey is empty", lookupKey);
        Validate.notBlank(name, CUSTOMER_IMPORT_INVALID_NAME, "Customer name is empty", name);
        Validate.notNull(state, CUSTOMER_IMPORT_INVALID_STATE, "Customer state is null", state);
    }

    private BigDecimal parseImportedBalance(String identifier, String stringBalance) {
        BigDecimal balance;
        try {
            // Trimming first allows padding such as " 12.50 "; text BigDecimal cannot parse, such
            // as "12,50", becomes a file-format error naming the row's guid.
            balance = new BigDecimal(StringUtils.trim(stringBalance));
        } catch (NumberFormatException e) {
            throw new IllegalInputException(e,
                    "Error during processing of input file. Invalid balance [%s] for customer [%s]",
                    CUSTOMER_IMPORT_INVALID_FILE_FORMAT, stringBalance, identifier);
        }
        return balance;
    }

    private CustomerState parseImportState(String stringState) {
        CustomerState state;
        try {
            // valueOf is case-sensitive, and an unknown name is reported with the untrimmed input.
            state = CustomerState.valueOf(StringUtils.trim(stringState));
        } catch (IllegalArgumentException e) {
            throw new IllegalInputException("Invalid customer state [%s]", CUSTOMER_IMPORT_INVALID_STATE, stringState);
        }
        return state;
    }

    private void importCustomer(String guid, String lookupKey, String name, BigDecimal initialBalance,
            CustomerState state, BigDecimal minimumBalance, ApiUser merchantAccount, Metadata metadata) {
        try {
            // Import keeps the requested state from the start, unlike createCustomer, which saves
            // ENABLED first and applies the state afterwards.
            Customer customer = Customer.of(guid, name, lookupKey, state);
            customerDao.save(customer);
            // Flushing pushes the pending insert now, so a duplicate guid or lookup key fails
            // inside this try and is reported for this row with the import duplicate key.
            customerDao.flush();

            // The lookup key also serves as the payment provider account id, and the second flush
            // writes the account before any balance is booked against it.
            moneyAccountAdministrationService.createPersonalMoneyAccount(customer, lookupKey, minimumBalance);
            moneyAccountDao.flush();

            // A zero balance matches neither test, so only the account is created; positive
            // amounts are deposited, and negative amounts are booked as a debt against the
            // importing merchant.
            if (balanceIsPositive(initialBalance)) {
                depositMoneyForCustomer(customer, initialBalance, metadata);
            }

            if (balanceIsNegative(initialBalance)) {
                createTransactionToDecreaseBalance(customer, initialBalance, merchantAccount, metadata);
            }

            LOGGER.info(
                    "Created customer with guid:[{}], lookupKey:[{}], name:[{}], initialPersonalBalance:[{}], state:[{}], minimumBalance:[{}]",
                    guid, lookupKey, name, initialBalance, state, minimumBalance);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalInputException(e,
                    "Error during processing of input file. Customer [%s, %s] already exists",
                    CUSTOMER_IMPORT_NON_UNIQUE_CUSTOMER, guid, lookupKey);
        }
    }

    private boolean balanceIsPositive(BigDecimal balance) {
        // compareTo ignores scale, so "0.00" counts as zero and is neither positive nor negative.
        return BigDecimal.ZERO.compareTo(balance) < 0;
    }

    private void depositMoneyForCustomer(Customer customer, BigDecimal initialBalance, Metadata metadata) {
        personalDepositAndWithdrawalService.initialImportDeposit(customer, initialBalance, metadata);
    }

    private boolean balanceIsNegative(BigDecimal balance) {
        return BigDecimal.ZERO.compareTo(balance) > 0;
    }

    private void createTransactionToDecreaseBalance(Customer customer, BigDecimal initialBalance, ApiUser merchantAccount,
            Metadata metadata) {
        // The negative amount is passed through unchanged, with its sign, to initialImportDebt.
        personalDepositAndWithdrawalService.initialImportDebt(customer, initialBalance, merchantAccount, metadata);
    }
}
