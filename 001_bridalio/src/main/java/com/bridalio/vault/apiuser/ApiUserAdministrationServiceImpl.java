/*
 * Spring service that administers API users (merchants): it validates input, resolves roles and
 * persists changes through ApiUserDao inside a class-wide transaction, with the read methods
 * marked read-only. Each change to an existing user first loads it through the DAO's write-locking
 * fetch, changes the entity and then calls update. Passwords are SHA-encoded with the user's name
 * as salt, both at creation and on a password change. Disabling and removing also carry over to
 * the merchant's recharges, and removal also removes the merchant's active cash desks. Failed
 * logins raise a counter, and the user is switched to LOCKED once the count exceeds a configured
 * maximum.
 */
package com.bridalio.vault.apiuser;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.LicenseService;
import com.bridalio.vault.service.recharge.RechargeService;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class ApiUserAdministrationServiceImpl implements ApiUserAdministrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiUserAdministrationServiceImpl.class);

    @Autowired
    private RechargeService rechargeService;

    @Autowired
    private ApiUserDao apiUserDao;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private ConfigurationService configuration;

    /**
     * Used in createApiUser and updateApiUserPassword with the user name as salt, so the stored
     * hash depends on the name as well as the password.
     */
    @Autowired
    private ShaPasswordEncoder loginPasswordEncoder;

    @Override
    @Transactional(readOnly = true)
    public ApiUser getActiveApiUser(long apiUserId) {
        ApiUser apiUser = apiUserDao.getActiveApiUser(apiUserId);
        // The DAO returns null when the id has no active user, and this check turns that into
        // EntityNotFoundException with the INVALID_API_USER_ID key and the id in the message.
        if (apiUser == null) {
            throw new EntityNotFoundException("API user for id [%d] not found", ErrorMessageKey.INVALID_API_USER_ID, apiUserId);
        }

        return apiUser;
    }

    @Override
    @Transactional(readOnly = true)
    public FilterResult<CustomerMoneyAccountEvent> getMerchantHistory(Long customerId, long apiUserId, DateTime fromDate,
                                                                      DateTime toDate, List<CustomerMoneyAccountEventType> types,
                                                                      BaseFilter filter) {
        return apiUserDao.getMerchantHistory(customerId, apiUserId, fromDate, toDate, types, filter);
    }

    @Override
    @Transactional(readOnly = true)
    public FilterResult<ApiUser> filterActiveApiUsers(BaseFilter filter) {
        return apiUserDao.filterActiveApiUsers(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApiUser> getApiUsers() {
        return apiUserDao.getAllActiveApiUsers();
    }

    @Override
    public ApiUser createApiUser(String name, String password, String passwordConfirm, ApiUserState state, List<Long> roleIds) {
        LOGGER.debug("Attempting to create api user with [name:{}, state:{}, roleIds:{}, password:{}]", name, state, roleIds, "******");
        // The license limit, name, state and password are all checked before any role lookup or
        // write, so a rejected request changes nothing.
        validateApiUserLicense();
        validateApiUserArgs(name, state);
        checkPassword(password, passwordConfirm);

        // A null roleIds gives an empty role list rather than an error.
        List<ApiUserRole> roles = getApiUserRoles(roleIds);

        ApiUser merchant = ApiUser.of(name, loginPasswordEncoder.encodePassword(password, name), state, roles);
        try {
            apiUserDao.save(merchant);
            // Flushing forces the insert now, so a duplicate-name constraint violation is raised
            // inside this try and reported as API_USER_NAME_ALREADY_EXISTS instead of surfacing at
            // commit, outside the catch.
            apiUserDao.flush();
        } catch (DataIntegrityViolationException e) {
            throw new IllegalInputException(e, L10n.messageId("API user with the name you have entered already exists."),
                    ErrorMessageKey.API_USER_NAME_ALREADY_EXISTS);
        }

        LOGGER.info("Created api user with [id:{}, name:{}, state:{}, roles:{}]", merchant.getId(), name, state, roles);
        return merchant;
    }

    @Override
    public ApiUser updateApiUserPassword(long apiUserId, String password, String passwordConfirm) {
        LOGGER.debug("Attempting to change password for api user [id:{}]", apiUserId);
        // The password pair is checked before the user is loaded and locked, so a bad password
        // never takes the lock.
        checkPassword(password, passwordConfirm);

        ApiUser apiUser = getWriteLockedApiUser(apiUserId);
        // Salted with the stored name, the same way createApiUser encoded it.
        apiUser.setPassword(loginPasswordEncoder.encodePassword(password, apiUser.getName()));
        apiUserDao.update(apiUser);
        LOGGER.info("Changed password for api user [id:{}, name:{}]",
                apiUser.getId(), apiUser.getName());

        return apiUser;
    }

    @Override
    public void updateApiUser(Long apiUserId, ApiUserState state, List<Long> roleIds) {
        LOGGER.debug("Attempting to update api user [id:{}] with [state:{}, roleIds:{}]", apiUserId, state, roleIds);
        // Only the state is validated here; roles come from getApiUserRoles, so a null roleIds
        // replaces the user's roles with an empty list.
        Validate.notNull(state, "state cannot be null");

        List<ApiUserRole> roles = getApiUserRoles(roleIds);

        ApiUser apiUser = getWriteLockedApiUser(apiUserId);
        apiUser.setRoles(roles);
        apiUser.setState(state);
        apiUserDao.update(apiUser);

        LOGGER.info("Updated api user [id:{}, name:{}] with [state:{}, roles:{}]",
                apiUser.getId(), apiUser.getName(), apiUser.getState(), roles);
    }

    @Override
    public void enableApiUser(long apiUserId) {
        LOGGER.debug("Attempting to enable api user [id:{}]", apiUserId);
        ApiUser apiUser = getWriteLockedApiUser(apiUserId);
        // Clearing the invalid-login count means lockAccountIfNeeded starts counting from zero
        // again; without it, a count already above the maximum would relock the user on the next
        // failed login.
        apiUser.resetInvalidLoginCounter();

        apiUser.enable();
        apiUserDao.update(apiUser);
        LOGGER.info("Enabled api user [id:{}, name:{}]", apiUserId, apiUser.getName());
    }

    @Override
    public void disableApiUser(long apiUserId) {
        LOGGER.debug("Attempting to disable api user [id:{}]", apiUserId);
        ApiUser apiUser = getWriteLockedApiUser(apiUserId);
        apiUser.disable();
        apiUserDao.update(apiUser);

        // The merchant's recharges are disabled in the same transaction, after the user's own
        // state has been saved.
        rechargeService.disableRechargesForMerchant(apiUserId);

        LOGGER.info("Disabled api user [id:{}, name:{}]", apiUserId, apiUser.getName());
    }

    @Override
    public void removeApiUser(long apiUserId) {
        LOGGER.debug("Attempting to remove api user [id:{}]", apiUserId);
        ApiUser apiUser = getWriteLockedApiUser(apiUserId);
        apiUser.remove();
        apiUserDao.update(apiUser);

        // Removal deletes the recharges rather than disabling them, then removes the cash desks
        // still active for this merchant; the log shows how many desks were found.
        rechargeService.deleteRechargesForMerchant(apiUserId);

        List<CashDesk> merchantCashDesks = apiUserDao.getActiveMerchantCashDesks(apiUserId);
        removeCashdesks(merchantCashDesks);
        LOGGER.info("Removed api user [id:{}, name:{}] along with his [{}] cashdesks", apiUserId, apiUser.getName(),
                merchantCashDesks.size());
    }

    @Override
    public void enableApiUsers(List<Long> apiUserIds) {
        LOGGER.debug("Attempting to enable api users with ids [{}]", apiUserIds);
        validateApiUserIdCollection(apiUserIds);
        // Each id goes through enableApiUser by a direct self-call, which does not pass through
        // the Spring proxy, so all ids run in this method's one transaction; a null list is
        // rejected and an empty list does nothing.
        apiUserIds.forEach(this::enableApiUser);
    }

    @Override
    public void disableApiUsers(List<Long> apiUserIds) {
        LOGGER.debug("Attempting to disable api users with ids [{}]", apiUserIds);
        validateApiUserIdCollection(apiUserIds);
        // Same pattern as enableApiUsers: every id is disabled in this one transaction, recharges
        // included.
        apiUserIds.forEach(this::disableApiUser);
    }

    @Override
    public void removeApiUsers(List<Long> apiUserIds) {
        LOGGER.debug("Attempting to remove api users with ids [{}]", apiUserIds);
        validateApiUserIdCollection(apiUserIds);
        // Same pattern again, with each user's recharges and cash desks removed in turn.
        apiUserIds.forEach(this::removeApiUser);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ApiUserRole> getAllApiUserRoles() {
        return apiUserDao.getAllApiUserRoles();
    }

    @Override
    @Transactional(readOnly = true)
    public ApiUser getApiUserByName(String name) {
        return apiUserDao.findApiUserByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public FilterResult<ApiUser> suggestApiUserAccounts(String query, BaseFilter filter) {
        // A blank query is rejected before the DAO is reached.
        Validate.notBlank(query, "query cannot be empty");
        return apiUserDao.filterApiUsers(query, filter);
    }

    @Override
    public void resetFailedLoginCount(String apiUserName) {
        // An unknown name is ignored without error, so callers may pass any login name.
        ApiUser apiUser = apiUserDao.findApiUserByName(apiUserName);
        if (apiUser != null) {
            apiUser.resetInvalidLoginCounter();
            apiUserDao.update(apiUser);
        }
    }

    @Override
    public void lockAccountIfNeeded(String apiUserName) {
        ApiUser apiUser = apiUserDao.findApiUserByName(apiUserName);
        // Disabled users are neither counted nor locked, so repeated failed logins cannot turn
        // DISABLED into LOCKED; unknown names are skipped.
        if (apiUser != null && !ApiUserState.DISABLED.equals(apiUser.getState())) {
            apiUser.incrementInvalidLoginCount();
            // The counter is raised first, so the comparison sees the count including this
            // failure.
            changeStateToLockedIfNeeded(apiUser);

            apiUserDao.update(apiUser);
        }
    }

    private void validateApiUserLicense() {
        // Fails with INSUFFICIENT_LICENSE when licenseService reports that no further API user may
        // be created.
        Validate.isTrue(licenseService.canCreateApiUser(), ErrorMessageKey.INSUFFICIENT_LICENSE,
                "Cannot create API user. License limit has been reached");
    }

    private void validateApiUserArgs(String name, ApiUserState state) {
        Validate.notBlank(name, "name cannot be empty");
        Validate.notNull(state, "state cannot be null");
        // A new user may be created in any state except REMOVED.
        Validate.isTrue(state != ApiUserState.REMOVED, ErrorMessageKey.INVALID_VALUE,
                "state cannot be REMOVED", ApiUserState.REMOVED);
    }

    private void checkPassword(String password, String passwordConfirmation) {
        // Blank covers null, empty and whitespace-only; StringUtils.equals is null-safe, so a null
        // confirmation fails here as a mismatch.
        if (StringUtils.isBlank(password)) {
            throw new IllegalInputException(L10n.messageId("Password has invalid format."), ErrorMessageKey.INVALID_PASSWORD);
        }
        if (!StringUtils.equals(password, passwordConfirmation)) {
            throw new IllegalInputException(
                    L10n.messageId("Values of fields 'Password' and 'Confirm password' have to be the same."),
                    ErrorMessageKey.DIFFERENT_PASSWORDS);
        }
    }

    private ApiUser getWriteLockedApiUser(long apiUserId) {
        ApiUser apiUser = apiUserDao.getWriteLockedApiUser(apiUserId);
        Validate.notNull(apiUser, ErrorMessageKey.INVALID_API_USER_ID, "Invalid api user id [%d]", apiUserId);
        return apiUser;
    }

    private List<ApiUserRole> getApiUserRoles(List<Long> roleIds) {
        // null means no roles; otherwise the DAO resolves the given ids.
        return roleIds == null ? Collections.emptyList() : apiUserDao.getApiUserRoles(roleIds);
    }

    private void validateApiUserIdCollection(Collection<Long> apiUserIds) {
        Validate.notNull(apiUserIds, "apiUserIds cannot be null");
    }

    private void changeStateToLockedIfNeeded(ApiUser apiUser) {
        // The comparison is strict: with a configured maximum of 3, counts 1 to 3 leave the state
        // alone and the fourth failure sets LOCKED.
        if (apiUser.getInvalidLoginCount() > configuration.getProperty(ConfigurationProperties.MAX_INVALID_API_USER_LOGINS)) {
            apiUser.setState(ApiUserState.LOCKED);
        }
    }

    private void removeCashdesks(List<CashDesk> merchantCashDesks) {
        for (CashDesk cashDesk : merchantCashDesks) {
            // Lock cashdesk for update
            apiUserDao.lock(cashDesk);
            // For each desk the steps run as lock, remove, update, so the change is written while
            // the desk is held.
            cashDesk.remove();
            apiUserDao.update(cashDesk);
        }
    }
}
