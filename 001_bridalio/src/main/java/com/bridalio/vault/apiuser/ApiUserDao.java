/*
 * Declares the lookups over API users on top of BaseDao's write operations. These cover single
 * users by id or name, active users as lists or filtered pages, and a page of a merchant's
 * customer money account events between two dates. They also cover the active cash desks of a
 * merchant and the API user roles, either all of them or those with given ids.
 */
package com.bridalio.vault.apiuser;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.dao.BaseDao;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;

import java.util.List;

import org.joda.time.DateTime;

public interface ApiUserDao extends BaseDao {

    ApiUser getActiveApiUser(long apiUserId);

    ApiUser getWriteLockedApiUser(long apiUserId);

    ApiUser findApiUserByName(String name);

    List<ApiUser> getAllActiveApiUsers();

    FilterResult<ApiUser> filterActiveApiUsers(BaseFilter filter);

    FilterResult<ApiUser> filterApiUsers(String query, BaseFilter filter);

    FilterResult<CustomerMoneyAccountEvent> getMerchantHistory(Long customerId, long apiUserId, DateTime fromDate, DateTime toDate,
                                                               List<CustomerMoneyAccountEventType> types, BaseFilter filter);

    List<CashDesk> getActiveMerchantCashDesks(long apiUserId);

    List<ApiUserRole> getAllApiUserRoles();

    /**
     * Takes role ids and returns the matching ApiUserRole rows, each of which carries only an id
     * and a name.
     */
    List<ApiUserRole> getApiUserRoles(List<Long> roleIds);
}
