/*
 * Acts as the entitlement facade, passing most calls to dedicated read, create, edit, delete and
 * refresh services and reporting database constraint errors from create and edit as invalid input.
 * Its own logic resolves a user's entitlement mapping (user, then group, then the "*" default) and
 * keeps a UserToEntitlementMapping row in step with it. When that row is created or its
 * entitlement changes, a personal mapping pushes quotas or payment settings onto the user through
 * a pluggable update strategy, and a shared mapping triggers a shared refresh. API calls use
 * updateSubject and the default-entitlement call uses updateSubjectFromUI. An UnknownUser
 * placeholder holds only an id until a real user lookup is needed.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.progress.ProgressService;
import com.bridalio.gettext.L10n;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.exception.EntitlementNotFoundException;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.service.usermanagement.UserNotFoundException;
import com.bridalio.vault.util.TriConsumer;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring applies this class-level annotation to public methods called through its proxy. The
 * private helpers therefore run inside the caller's transaction, so mapping saves and subject
 * updates commit or roll back together.
 */
@Transactional
class EntitlementManagementServiceImpl implements EntitlementManagementService {

    /**
     * Shared with the nested UnknownUser, which logs before throwing, and with the lookup-key
     * search fallback.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementManagementServiceImpl.class);

    /**
     * Provides the flag that lets the UI path create or update a payment customer.
     */
    private final ApplicationConfiguration applicationConfiguration;

    private final EntitlementDao entitlementDao;
    private final UserManagement userManagement;
    private final QuotaSubjectAdministrationService quotaSubjectAdministrationService;
    private final CustomerAdministrationService customerAdministrationService;
    /**
     * Read only for the on-demand payment account flag that chooses between the two payment update
     * paths.
     */
    private final ConfigurationService configuration;
    private final CreateEntitlementService createEntitlementService;
    private final EditEntitlementService editEntitlementService;
    private final RefreshEntitlementService refreshEntitlementService;
    private final DeleteEntitlementService deleteEntitlementService;
    private final ReadEntitlementService readEntitlementService;
    private final ProgressService progressService;

    /**
     * Every collaborator is injected here and stored unchanged; none of them is checked for null.
     */
    @Autowired
    EntitlementManagementServiceImpl(EntitlementDao entitlementDao, UserManagement userManagement,
                                     CustomerAdministrationService customerAdministrationService, QuotaSubjectAdministrationService quotaSubjectAdministrationService,
                                     ConfigurationService configuration, ApplicationConfiguration applicationConfiguration, CreateEntitlementService createEntitlementService,
                                     EditEntitlementService editEntitlementService, RefreshEntitlementService refreshEntitlementService, DeleteEntitlementService deleteEntitlementService,
                                     ReadEntitlementService readEntitlementService, ProgressService progressService) {

        this.entitlementDao = entitlementDao;
        this.userManagement = userManagement;
        this.customerAdministrationService = customerAdministrationService;
        this.quotaSubjectAdministrationService = quotaSubjectAdministrationService;
        this.configuration = configuration;
        this.applicationConfiguration = applicationConfiguration;
        this.createEntitlementService = createEntitlementService;
        this.editEntitlementService = editEntitlementService;
        this.refreshEntitlementService = refreshEntitlementService;
        this.deleteEntitlementService = deleteEntitlementService;
        this.readEntitlementService = readEntitlementService;
        this.progressService = progressService;
    }

    @Override
    public String getUserLookupKey(String userGuid) {
        User user = userManagement.getUserById(userGuid);
        if (user == null) {
            return L10n.tr(L10n.messageId("User with GUID {0} not found."), new Object[]{Objects.toString(userGuid)});
        }
        return user.getLookupKey();
    }

    @Override
    public Entitlement getEntitlement(String entitlementGuid) {
        return readEntitlementService.getEntitlement(entitlementGuid);
    }

    @Override
    public EntitlementMapping getDefaultEntitlement() {
        return readEntitlementService.getDefaultEntitlement();
    }

    @Override
    public List<EntitlementMapping> findEntitlementMappings(Entitlement entitlement) {
        return readEntitlementService.findEntitlementMappings(entitlement);
    }

    @Override
    public FilterResult<Entitlement> getEntitlements(String summary, EntitlementType entitlementType, String assignedTo,
                                                     EntitlementMappingType mappingType, BaseFilter filter) {
        // The assignedTo text is widened to the raw text plus the id of the user with that lookup
        // key, if one exists. For example, "jdoe" belonging to user "u-1" becomes ["jdoe", "u-1"].
        // A null mapping type becomes an empty list.
        return readEntitlementService.getEntitlements(summary, entitlementType, getAllPossibleMappingValues(assignedTo),
                getEntitlementMappingType(mappingType), filter);
    }

    @Override
    public FilterResult<Entitlement> suggestEntitlements(String term, BaseFilter filter) {
        return readEntitlementService.suggestEntitlements(term, filter);
    }

    @Override
    public EntitlementTargetType getTargetTypeForEntitlement(Entitlement entitlement) {
        return readEntitlementService.getTargetTypeForEntitlement(entitlement);
    }

    @Override
    public long countOfAssignedUsers(Entitlement entitlement) {
        return entitlementDao.countOfAssignedUsers(entitlement);
    }

    @Override
    public long countOfAssignedGroups(Entitlement entitlement) {
        return entitlementDao.countOfAssignedGroups(entitlement);
    }

    @Override
    public long countAssignedUsers(EntitlementMapping entitlementMapping) {
        // Counts the user assignment rows that point at one mapping. The two counts above take a
        // whole entitlement instead.
        return entitlementDao.countUserToEntitlementMappings(entitlementMapping);
    }

    @Override
    public Entitlement createEntitlementWithMappings(String summary, EntitlementTargetType targetType,
                                                     List<String> groupMappingValues, List<String> usernameMappingValues, EntitlementType entitlementType, List<String> quotaGuids,
                                                     BigDecimal initialBalance, BigDecimal minimumBalance, List<Long> periodicRecharges) {
        // A DataIntegrityViolationException, raised by a database constraint, is reported as
        // IllegalInputException with the INVALID_ENTITLEMENT_DATA key. The message names duplicate
        // summary, group id or username.
        try {
            return createEntitlementService.createEntitlementWithMappings(summary, targetType, groupMappingValues, usernameMappingValues, entitlementType, quotaGuids, initialBalance, minimumBalance, periodicRecharges);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalInputException("Duplicate summary, group id or username", ErrorMessageKey.INVALID_ENTITLEMENT_DATA);
        }
    }

    @Override
    public void deleteEntitlement(String entitlementGuid) {
        deleteEntitlementService.deleteEntitlement(entitlementGuid);
    }

    @Override
    public Entitlement editEntitlementMappings(String entitlementGuid, EntitlementTargetType targetType, String summary, List<String> groupMappingValues,
                                               List<String> usernameMappingValues, EntitlementType entitlementType, List<String> quotaGuids, BigDecimal initialBalance, BigDecimal minimumBalance,
                                               List<Long> periodicRecharges) {
        // Uses the same constraint translation as create, so callers of both get the same error
        // key.
        try {
            return editEntitlementService.editEntitlementMappings(entitlementGuid, targetType, summary, groupMappingValues, usernameMappingValues, entitlementType, quotaGuids, initialBalance, minimumBalance, periodicRecharges);
        } catch (DataIntegrityViolationException e) {
            throw new IllegalInputException("Duplicate summary, group id or username", ErrorMessageKey.INVALID_ENTITLEMENT_DATA);
        }
    }

    @Override
    public void refreshEntitlement(String entitlementGuid, String progressCreatorGuid) {
        // The progress record is created first so the refresh service gets its id and can report
        // against it. The record stores the entitlement GUID and the creator GUID.
        RefreshEntitlementProgress refreshProgress = progressService.create(RefreshEntitlementProgress.of(entitlementGuid, progressCreatorGuid));
        refreshEntitlementService.refreshEntitlement(entitlementGuid, refreshProgress.getId());
    }

    @Override
    public void refreshSharedEntitlement(String groupId) {
        // If the group has no mapping of its own, this resolves to the "*" default. Any mapping
        // whose target type is not SHARED, including a personal default or a null type, is
        // reported as not found, so only shared mappings are refreshed.
        EntitlementMapping entitlementMapping = getEntitlementMappingForGroup(groupId);
        if (entitlementMapping.getTargetType() == EntitlementTargetType.SHARED) {
            refreshSharedEntitlement(entitlementMapping);
        } else {
            throw new EntitlementNotFoundException(
                    "Shared entitlement for the cost center '%s' does not exist.",
                    ErrorMessageKey.ENTITLEMENT_NOT_FOUND,
                    groupId);
        }
    }

    @Override
    public EntitlementMapping getOrCreateUserEntitlementMapping(String userId, String groupId, Metadata userSessionMetadata) {
        // The user must exist in user management before anything else happens.
        // setDefaultEntitlement instead starts with an UnknownUser placeholder.
        User user = getUserForGuid(userId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "User for id [%s] has not been found in a user management", ErrorMessageKey.INVALID_USER_GUID, userId));
        // Passes updateSubject as the strategy. It looks up the real user whenever a placeholder
        // is given and applies quota or payment settings.
        return getOrCreateUserEntitlementMapping(user, groupId, this::updateSubject, userSessionMetadata);
    }

    @Override
    public void setDefaultEntitlement(String userGuid) {
        // With the "*" group, a user without an own mapping gets the default mapping. The
        // placeholder defers the user lookup until updateSubjectFromUI needs user data.
        getOrCreateUserEntitlementMappingFromUI(new UnknownUser(userGuid), "*");
    }

    private EntitlementMapping getOrCreateUserEntitlementMappingFromUI(User user, String groupId) {
        // The UI variant always supplies GUI metadata together with the UI update strategy.
        return getOrCreateUserEntitlementMapping(user, groupId, this::updateSubjectFromUI, Metadata.ypsGuiMetadata());
    }

    /**
     * Resolves the mapping: the user's own first, then the group's, then "*" inside
     * getEntitlementMappingForGroup. With no assignment row, it creates and flushes one, then
     * syncs the subject or refreshes. With a row whose entitlement GUID differs, it syncs and then
     * repoints the row. With the same entitlement, it only returns the mapping.
     */
    private EntitlementMapping getOrCreateUserEntitlementMapping(User user, String groupId, TriConsumer<EntitlementMapping, User, Metadata> updateSubject, Metadata metadata) {
        EntitlementMapping entitlementMapping = entitlementDao.getEntitlementMappingForUser(user.getId()).orElseGet(
                () -> getEntitlementMappingForGroup(groupId));

        Optional<UserToEntitlementMapping> userToEntitlementMapping = entitlementDao.findUserToEntitlementMapping(user.getId());
        if (!userToEntitlementMapping.isPresent()) {

            UserToEntitlementMapping newUserToEntitlementMapping = createUserToEntitlementMapping(user.getId(), entitlementMapping);
            // Personal mappings push quotas or payment settings onto the user through the supplied
            // strategy. Shared mappings refresh the shared entitlement instead. Any other target
            // type does neither.
            if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL && newUserToEntitlementMapping.getEntitlementMapping().getTargetType() == EntitlementTargetType.PERSONAL) {
                updateSubject.accept(newUserToEntitlementMapping.getEntitlementMapping(), user, metadata);
            } else if (entitlementMapping.getTargetType() == EntitlementTargetType.SHARED) {
                refreshSharedEntitlement(entitlementMapping);
            }
        } else if (isEntitlementChanged(userToEntitlementMapping.get().getEntitlementMapping(), entitlementMapping.getEntitlement())) {
            // The subject is updated only when both the old and new mappings are personal. Moving
            // from a shared mapping to a personal one neither updates the subject nor refreshes
            // anything.
            if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL && userToEntitlementMapping.get().getEntitlementMapping().getTargetType() == EntitlementTargetType.PERSONAL) {
                updateSubject.accept(entitlementMapping, user, metadata);
            } else if (entitlementMapping.getTargetType() == EntitlementTargetType.SHARED) {
                refreshSharedEntitlement(entitlementMapping);
            }
            // The row is repointed and persisted only after the sync above, so an exception there
            // leaves the row pointing at the old mapping.
            userToEntitlementMapping.get().setEntitlementMapping(entitlementMapping);
            entitlementDao.update(userToEntitlementMapping.get());
        }
        return entitlementMapping;
    }

    private void refreshSharedEntitlement(EntitlementMapping entitlementMapping) {
        // Wraps the single mapping in a list because the refresh service takes a list.
        refreshEntitlementService.refreshSharedEntitlement(Lists.newArrayList(entitlementMapping));
    }

    private UserToEntitlementMapping createUserToEntitlementMapping(String userId, EntitlementMapping entitlementMapping) {
        UserToEntitlementMapping userToEntitlementMapping = new UserToEntitlementMapping(userId, entitlementMapping);
        entitlementDao.save(userToEntitlementMapping);
        // Flushing sends the insert now, so a constraint violation surfaces inside this call
        // rather than at commit.
        entitlementDao.flush();
        return userToEntitlementMapping;
    }

    private void updateSubject(EntitlementMapping entitlementMapping, User user, Metadata metadata) {
        // Replaces an UnknownUser with the real user, or throws if none exists. A real user passes
        // through unchanged.
        user = checkUserExistence(user);
        Entitlement entitlement = entitlementMapping.getEntitlement();

        // Only quota and payment entitlements change the subject. Any other entitlement type
        // leaves the user untouched.
        if (entitlement instanceof QuotaEntitlement) {
            setupSubjectWithQuotas(user, (QuotaEntitlement) entitlement);
        } else if (entitlement instanceof PaymentEntitlement) {
            // With on-demand account creation, a missing customer is created. Otherwise only an
            // already existing customer is updated.
            if (isPaymentAccountCreatedOnDemand()) {
                ensurePaymentEntitlementSafeQ6(user, (PaymentEntitlement) entitlement, metadata);
            } else {
                ensurePaymentEntitlementSafeQ5(user, (PaymentEntitlement) entitlement);
            }
        }
    }

    private void updateSubjectFromUI(EntitlementMapping entitlementMapping, User user, Metadata metadata) {
        Entitlement entitlement = entitlementMapping.getEntitlement();

        // The user is looked up only for types that need user data, so other types work with just
        // the placeholder id.
        if (entitlement instanceof QuotaEntitlement || entitlement instanceof PaymentEntitlement) {
            user = checkUserExistence(user);
        }

        if (entitlement instanceof QuotaEntitlement) {
            setupSubjectWithQuotas(user, (QuotaEntitlement) entitlement);
        } else if (entitlement instanceof PaymentEntitlement && applicationConfiguration.isAccountCreatedWhenEntitlementChanged()) {
            createOrUpdateCustomer(user, (PaymentEntitlement) entitlement, Metadata.ypsGuiMetadata());
        }
    }

    /**
     * The not-found error raised here uses the INVALID_CUSTOMER_GUID key.
     */
    private User checkUserExistence(User user) {
        if (user instanceof UnknownUser) {
            String userId = user.getId();
            user = getUserForGuid(userId)
                    .orElseThrow(() -> new EntityNotFoundException(
                            "User for id [%s] has not been found in user management",
                            ErrorMessageKey.INVALID_CUSTOMER_GUID,
                            userId));
        }
        return user;
    }

    private void setupSubjectWithQuotas(User user, QuotaEntitlement entitlement) {
        // Wraps the quota module's not-found exception in this module's EntityNotFoundException,
        // keeping it as the cause.
        try {
            quotaSubjectAdministrationService.setUpSubjectWithQuotas(user, entitlement.getQuotas());

        } catch (com.bridalio.quota.shared.exception.EntityNotFoundException e) {
            throw new EntityNotFoundException(e,
                    "User for id [%s] not found in user management system",
                    ErrorMessageKey.INVALID_USER_GUID,
                    user.getId());
        }
    }

    private void ensurePaymentEntitlementSafeQ5(User user, PaymentEntitlement entitlement) throws EntityNotFoundException {
        // Updates an existing customer by replacing the recharges and then the minimum balance.
        // The initial balance is not applied on this path.
        Customer customer = customerAdministrationService.getCustomer(user.getId());
        resetCustomerRecharges(entitlement, customer);
        updateMinimalBalance(customer.getPersonalMoneyAccount(), entitlement.getMinimumBalance());
    }

    private void updateMinimalBalance(PersonalMoneyAccount personalMoneyAccount, BigDecimal minimumBalance) {
        // Changes the account's minimum balance in place and then writes it through the
        // entitlement DAO.
        personalMoneyAccount.setMinimumBalance(minimumBalance);
        entitlementDao.update(personalMoneyAccount);
    }

    private void resetCustomerRecharges(PaymentEntitlement entitlement, Customer customer) {
        // Replaces the customer's recharge set with a HashSet copy of the entitlement's recharges,
        // so duplicate entries collapse into one.
        customer.setPeriodicRecharges(Sets.newHashSet(entitlement.getRecharges()));
        entitlementDao.update(customer);
    }

    private void ensurePaymentEntitlementSafeQ6(User user, PaymentEntitlement entitlement, Metadata metadata) throws EntityNotFoundException {
        createOrUpdateCustomer(user, entitlement, metadata);
    }

    /**
     * Tries to update an existing customer first. When the lookup reports not found, it creates an
     * enabled customer with the entitlement's minimum and initial balances and the user's lookup
     * key in two argument positions, then sets the recharges. The minimum balance step is not
     * repeated because createCustomer already receives it.
     */
    private void createOrUpdateCustomer(User user, PaymentEntitlement entitlement, Metadata metadata) {
        try {
            Customer customer = customerAdministrationService.getCustomer(user.getId());
            resetCustomerRecharges(entitlement, customer);
            updateMinimalBalance(customer.getPersonalMoneyAccount(), entitlement.getMinimumBalance());
        } catch (EntityNotFoundException ex) {
            Customer customer = customerAdministrationService.createCustomer(user.getId(), user.getDisplayName(),
                    user.getLookupKey(), CustomerState.ENABLED, entitlement.getMinimumBalance(),
                    entitlement.getInitialBalance(), user.getLookupKey(), metadata);
            resetCustomerRecharges(entitlement, customer);
        }
    }

    private EntitlementMapping getEntitlementMappingForGroup(String groupId) {
        // Tries an exact group match first, then the "*" mapping. For example, group "cc-42"
        // without its own mapping resolves to the "*" mapping, and if neither exists, not found is
        // thrown.
        return entitlementDao.getEntitlementMappingForGroup(groupId)
                .orElseGet(() -> entitlementDao.getEntitlementMappingForGroup("*")
                        .orElseThrow(() -> new EntitlementNotFoundException("Default entitlement not found", ErrorMessageKey.ENTITLEMENT_NOT_FOUND)));
    }

    private boolean isEntitlementChanged(EntitlementMapping currentEntitlementMapping, Entitlement newEntitlement) {
        // StringUtils.equals is null-safe, so two null GUIDs count as unchanged and one null GUID
        // counts as changed.
        return !StringUtils.equals(currentEntitlementMapping.getEntitlement().getGuid(), newEntitlement.getGuid());
    }

    private List<String> getAllPossibleMappingValues(String value) {
        List<String> mappingValues = Lists.newArrayList();
        // A blank or null value yields an empty list, and no user lookup is made.
        if (StringUtils.isBlank(value)) {
            return mappingValues;
        }
        if (StringUtils.isNotBlank(value)) {
            mappingValues.add(value);
        }
        // If the lookup throws either of the listed exceptions or returns null, the list keeps
        // only the raw value. Exceptions are logged at debug level.
        try {
            User user = userManagement.getUserByLookupKey(value);
            if (user != null) {
                mappingValues.add(user.getId());
            }
        } catch (IllegalInputException | UserNotFoundException e) {
            LOGGER.debug("User with lookup key {} does not exist.", value);
        }
        return mappingValues;
    }

    private List<EntitlementMappingType> getEntitlementMappingType(EntitlementMappingType mappingType) {
        // Null becomes an empty list; any other value becomes a one-element list.
        if (mappingType == null) {
            return Lists.newArrayList();
        }
        return Lists.newArrayList(mappingType);
    }

    private Optional<User> getUserForGuid(String guid) {
        // Wraps a null result from user management in an empty Optional, so callers can use
        // orElseThrow.
        return Optional.ofNullable(userManagement.getUserById(guid));
    }

    private boolean isPaymentAccountCreatedOnDemand() {
        return configuration.getProperty(ConfigurationProperties.ON_DEMAND_PAYMENT_ACCOUNT_CREATION);
    }

    /**
     * Placeholder user that carries only an id. Each overridden detail accessor logs an error and
     * throws UnsupportedOperationException, so callers must swap it through checkUserExistence
     * before reading user details.
     */
    static class UnknownUser extends User {
        private String id;

        public UnknownUser(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getLookupKey() {
            throw throwException();
        }

        @Override
        public String getDisplayName() {
            throw throwException();
        }

        @Override
        public String getEmail() {
            throw throwException();
        }

        @Override
        public String getCostCenterId() {
            throw throwException();
        }

        @Override
        public String getCostCenterName() {
            throw throwException();
        }


        /**
         * Returns the exception rather than throwing it, so each accessor can write "throw
         * throwException()" and satisfy the compiler's return check.
         */
        private UnsupportedOperationException throwException() {
            String message = String.format("Operation is not supported for unknown user with ID [%s]", id);
            LOGGER.error(message);
            return new UnsupportedOperationException(message);
        }
    }
}
