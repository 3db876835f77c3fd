/*
 * Hibernate-backed reads of API users, their roles, their merchant cash desks and the
 * money-account events recorded against them. An API user counts as active only while its deleted
 * column holds -1, and both the HQL lookups and activeApiUsersCriteria apply that test. Each paged
 * method builds one Criteria for the total count and a second, identical one for the page, then
 * wraps both in a FilterResult together with the filter. Lock-taking and plain reads differ:
 * getWriteLockedApiUser loads by id without the deleted test.
 */
package com.bridalio.vault.apiuser;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultApiUserDao extends AbstractDao implements ApiUserDao {

    @Override
    public ApiUser getActiveApiUser(final long apiUserId) {
        // Returns null when no active row has the id; uniqueResult throws if the query matches
        // more than one row.
        return (ApiUser) getSession().createQuery("from ApiUser where id = :id and deleted = -1")
                .setLong("id", apiUserId)
                .uniqueResult();
    }

    @Override
    public ApiUser getWriteLockedApiUser(final long apiUserId) {
        // PESSIMISTIC_WRITE holds a row lock until the surrounding transaction ends, so concurrent
        // writers wait; deleted users are returned too, and a missing id gives null.
        return getSession().get(ApiUser.class, apiUserId, new LockOptions(LockMode.PESSIMISTIC_WRITE));
    }

    @Override
    public ApiUser findApiUserByName(final String name) {
        // Only active users are searched, so a removed user's name does not match; two active
        // users with one name would make uniqueResult throw.
        return (ApiUser) getSession().createQuery("from ApiUser where name = :name and deleted = -1")
                .setString("name", name)
                .uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ApiUser> getAllActiveApiUsers() {
        // The list is unpaged and unordered, since the criteria adds no order.
        return activeApiUsersCriteria().list();
    }

    @Override
    public FilterResult<ApiUser> filterActiveApiUsers(final BaseFilter filter) {
        // The count covers all active users, while the results are only the page the filter
        // selects.
        return new FilterResult<>(count(activeApiUsersCriteria()), results(activeApiUsersCriteria(), filter), filter);
    }

    @Override
    public FilterResult<ApiUser> filterApiUsers(final String query, final BaseFilter filter) {
        // The search text is matched anywhere in the name, ignoring case, so "shop" finds
        // "MyShop1"; the count uses the same match.
        return new FilterResult<>(count(suggestApiUsersCriteria(query)), results(suggestApiUsersCriteria(query), filter), filter);
    }

    @Override
    public FilterResult<CustomerMoneyAccountEvent> getMerchantHistory(final Long customerId, final long apiUserId,
                                                                      final DateTime fromDate, final DateTime toDate,
                                                                      final List<CustomerMoneyAccountEventType> types,
                                                                      final BaseFilter filter) {
        // The count and the page each get their own criteria built from the same arguments, so
        // both see the same restrictions.
        int count = count(merchantHistoryCriteria(customerId, apiUserId, fromDate, toDate, types));
        List<CustomerMoneyAccountEvent> results = results(merchantHistoryCriteria(customerId, apiUserId, fromDate, toDate, types), filter);
        return new FilterResult<>(count, results, filter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CashDesk> getActiveMerchantCashDesks(final long apiUserId) {
        // Every cash desk of the merchant is returned except those in the REMOVED state.
        return getSession().createQuery("from CashDesk where merchant.id = :apiUserId and state != :removed")
                .setLong("apiUserId", apiUserId)
                .setParameter("removed", CashDeskState.REMOVED)
                .list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ApiUserRole> getAllApiUserRoles() {
        return getSession().createQuery("from ApiUserRole order by name").list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ApiUserRole> getApiUserRoles(final List<Long> roleIds) {
        // An empty id list returns at once, because an IN clause with no values is not valid SQL
        // on many databases.
        if (roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getSession().createQuery("from ApiUserRole where id in (:ids)")
                .setParameterList("ids", roleIds)
                .list();
    }

    private Criteria activeApiUsersCriteria() {
        Criteria criteria = getSession().createCriteria(ApiUser.class);
        criteria.add(Restrictions.eq("deleted", -1L));
        return criteria;
    }

    private Criteria suggestApiUsersCriteria(final String query) {
        Criteria criteria = activeApiUsersCriteria();
        criteria.add(Restrictions.like("name", query, MatchMode.ANYWHERE).ignoreCase());
        return criteria;
    }

    // like the customer history, restricted to the events of one API user
    private Criteria merchantHistoryCriteria(final Long customerId, final long apiUserId, final DateTime fromDate,
                                             final DateTime toDate, final List<CustomerMoneyAccountEventType> types) {
        // The apiUserId restriction is always applied; the other arguments narrow the events only
        // when given.
        Criteria criteria = getSession().createCriteria(AuditEvent.class);
        criteria.add(Restrictions.eq("merchantAccount.id", apiUserId));
        if (customerId != null) {
            criteria.add(Restrictions.eq("customer.id", customerId));
        }
        if (fromDate != null) {
            // The range is half-open: fromDate is included and toDate excluded, so from one
            // midnight to the next covers one day.
            criteria.add(Restrictions.ge("date", fromDate));
        }
        if (toDate != null) {
            criteria.add(Restrictions.lt("date", toDate));
        }
        // With no types, or an empty list, the events are limited to the types apiUserValues
        // returns rather than left unfiltered.
        List<CustomerMoneyAccountEventType> eventTypes = types == null || types.isEmpty()
                ? Arrays.asList(CustomerMoneyAccountEventType.apiUserValues()) : types;
        criteria.add(Restrictions.in("type", eventTypes.toArray()));
        return criteria;
    }
}
