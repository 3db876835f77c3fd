/*
 * Administrative operations on API users: single lookups and filtered listings, creation with a
 * password and its confirmation, and password, state and role updates. It also covers enable,
 * disable and remove for one id or a list of ids, the full role list, and the failed-login counter
 * handled by user name.
 */
package com.bridalio.vault.apiuser;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;

import java.util.List;

import org.joda.time.DateTime;

public interface ApiUserAdministrationService {

    ApiUser getActiveApiUser(long apiUserId);

    /**
     * customerId is a boxed Long while apiUserId is primitive, so only the customer id can be
     * passed as null.
     */
    FilterResult<CustomerMoneyAccountEvent> getMerchantHistory(Long customerId, long apiUserId, DateTime fromDate, DateTime toDate,
                                                               List<CustomerMoneyAccountEventType> types, BaseFilter filter);

    FilterResult<ApiUser> filterActiveApiUsers(BaseFilter filter);

    List<ApiUser> getApiUsers();

    ApiUser createApiUser(String name, String password, String passwordConfirm, ApiUserState state, List<Long> roleIds);

    ApiUser updateApiUserPassword(long apiUserId, String password, String passwordConfirm);

    void updateApiUser(Long apiUserId, ApiUserState state, List<Long> roleIds);

    void enableApiUser(long apiUserId);

    void disableApiUser(long apiUserId);

    void removeApiUser(long apiUserId);

    void enableApiUsers(List<Long> apiUserIds);

    void disableApiUsers(List<Long> apiUserIds);

    void removeApiUsers(List<Long> apiUserIds);

    List<ApiUserRole> getAllApiUserRoles();

    ApiUser getApiUserByName(String name);

    FilterResult<ApiUser> suggestApiUserAccounts(String query, BaseFilter filter);

    /**
     * These two take the user name rather than the id.
     */
    void resetFailedLoginCount(String apiUserName);

    void lockAccountIfNeeded(String apiUserName);
}
