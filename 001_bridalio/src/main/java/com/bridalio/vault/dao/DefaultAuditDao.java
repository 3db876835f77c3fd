/*
 * Reads audit events through the Hibernate session that AbstractDao supplies. The three balance
 * event lookups all go through getBalanceEvent, which runs findEvents with a merchant account id
 * and a request id and keeps the oldest match. filterConcludedTransactions builds the same
 * criteria twice, once for the total count and once for the page the filter asks for. It then
 * wraps both, with the filter, in a FilterResult.
 */
package com.bridalio.vault.dao;

import com.google.common.collect.ImmutableMap;
import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.TransactionEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceResetEvent;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultAuditDao extends AbstractDao implements AuditDao {

    @Override
    public BalanceIncreaseEvent getBalanceIncreaseEvent(Long merchantAccountId, String requestId) {
        return getBalanceEvent(BalanceIncreaseEvent.class, merchantAccountId, requestId);
    }

    @Override
    public BalanceDecreaseEvent getBalanceDecreaseEvent(Long merchantAccountId, String requestId) {
        return getBalanceEvent(BalanceDecreaseEvent.class, merchantAccountId, requestId);
    }

    @Override
    public BalanceResetEvent getBalanceResetEvent(Long merchantAccountId, String requestId) {
        return getBalanceEvent(BalanceResetEvent.class, merchantAccountId, requestId);
    }

    @Override
    public <T extends AuditEvent> T getEvent(Class<T> type, long id) {
        // Session.get returns null when no event of that type has the id.
        return getSession().get(type, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AuditEvent> List<T> findEvents(Class<T> type, Map<String, Object> propertyValues) {
        // Each map entry becomes an equality restriction, and all of them are joined by AND;
        // ordering by ascending id puts the earliest-inserted event first.
        return getSession().createCriteria(type)
                .add(Restrictions.allEq(propertyValues))
                .addOrder(Order.asc("id"))
                .list();
    }

    @Override
    public FilterResult<ConcludedTransaction> filterConcludedTransactions(long customerId, ApiUser merchant, DateTime from, DateTime to,
                                                                          String description, BaseFilter filter) {
        // Each query gets its own Criteria object from concludedTransactionsCriteria, so the total
        // and the page do not share one Criteria.
        int total = count(concludedTransactionsCriteria(customerId, merchant, from, to, description));
        List<ConcludedTransaction> results = results(concludedTransactionsCriteria(customerId, merchant, from, to, description), filter);
        return new FilterResult<>(total, results, filter);
    }

    private Criteria concludedTransactionsCriteria(long customerId, ApiUser merchant, DateTime from, DateTime to, String description) {
        // The SQL restriction keeps only rows whose DISCRIMINATOR column is MONEY_TRANSFER or
        // TRANSACTION_SETTLEMENT; Hibernate replaces {alias} with the root table's alias.
        Criteria criteria = getSession().createCriteria(TransactionEvent.class)
                .add(Restrictions.sqlRestriction("{alias}.DISCRIMINATOR in ('MONEY_TRANSFER', 'TRANSACTION_SETTLEMENT')"))
                .add(Restrictions.eq("customer.id", customerId));
        if (merchant != null) {
            criteria.add(Restrictions.eq("merchantAccount.id", merchant.getId()));
        }
        // The range is half-open: from is inclusive and to is exclusive, so from one midnight to
        // the next matches exactly one day. A null bound leaves that side open.
        if (from != null) {
            criteria.add(Restrictions.ge("date", from));
        }
        if (to != null) {
            criteria.add(Restrictions.lt("date", to));
        }
        // This is a case-insensitive substring match; a null, empty or whitespace-only description
        // adds no restriction.
        if (StringUtils.isNotBlank(description)) {
            criteria.add(Restrictions.ilike("description", description, MatchMode.ANYWHERE));
        }
        return criteria;
    }

    private <T extends BalanceEvent> T getBalanceEvent(Class<T> type, Long merchantAccountId, String requestId) {
        // ImmutableMap.of rejects null values, so a null merchant account id or request id throws
        // NullPointerException before any query runs.
        List<T> events = findEvents(type, ImmutableMap.of("merchantAccount.id", merchantAccountId, "requestId", requestId));
        // With several matches the one with the lowest id wins; with none the result is null.
        return events.isEmpty() ? null : events.get(0);
    }
}
