/*
 * Hibernate queries for cash desks, their closures, their operators and their unclosed events. A
 * desk counts as active when its state is OPEN or CLOSED; the assigned-desk and unclosed-event
 * queries narrow a main criteria with a subquery that projects the ids held in a collection of
 * another entity. Each paged method builds its criteria twice, once for the count and once for the
 * page the filter selects. Date filters are half-open: the lower bound is included and the upper
 * excluded.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.CashDeskState;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultCashDeskDao extends AbstractDao implements CashDeskDao {

    @Override
    public CashDesk getCashDesk(final long cashDeskId) {
        // Session.get returns null when no cash desk has the id.
        return getSession().get(CashDesk.class, cashDeskId);
    }

    @Override
    public CashDesk getWriteLockedCashDesk(final long cashDeskId) {
        // The row lock lasts until the transaction ends, so other writers of the same desk wait
        // for it.
        return getSession().get(CashDesk.class, cashDeskId, new LockOptions(LockMode.PESSIMISTIC_WRITE));
    }

    @Override
    public FilterResult<CashDesk> getActiveCashDesks(final BaseFilter filter) {
        return new FilterResult<>(count(activeCashDesksCriteria()), results(activeCashDesksCriteria(), filter), filter);
    }

    @Override
    public FilterResult<CashDesk> getAssignedCashDesks(final CashDeskOperator operator, final BaseFilter filter) {
        // The count and the page both apply the active-state test and the operator's assignments.
        return new FilterResult<>(
                count(assignedCashDesksCriteria(operator)),
                results(assignedCashDesksCriteria(operator), filter),
                filter);
    }

    @Override
    public CashDeskClosure getCashDeskClosure(final long closureId) {
        return getSession().get(CashDeskClosure.class, closureId);
    }

    @Override
    public FilterResult<CashDeskClosure> getCashDeskClosures(final Long cashDeskId, final Long operatorId,
                                                             final DateTime fromDate, final DateTime toDate,
                                                             final BaseFilter filter) {
        return new FilterResult<>(
                count(closuresCriteria(cashDeskId, operatorId, fromDate, toDate)),
                results(closuresCriteria(cashDeskId, operatorId, fromDate, toDate), filter),
                filter);
    }

    @Override
    public CashDeskOperator getCashDeskOperator(final Long operatorId) {
        return getSession().get(CashDeskOperator.class, operatorId);
    }

    @Override
    public CashDeskOperator getCashDeskOperatorByExternalId(final String externalId) {
        // Returns null for an unknown external id; uniqueResult throws if two operators share one.
        return (CashDeskOperator) getSession().createQuery("from CashDeskOperator where externalId = :externalId")
                .setString("externalId", externalId)
                .uniqueResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CashDeskOperator> getCashDeskOperators() {
        // Operators come back sorted by name, without paging.
        return getSession().createQuery("from CashDeskOperator order by name").list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CashDeskClosure> getOperatorClosures(final CashDeskOperator operator, final int pageSize, final int page) {
        // Pages count from 1 and any page below 1 is treated as 1; page 3 of size 20 starts at row
        // (3 - 1) * 20 = 40. Ordering by id after toDate keeps closures with equal dates in a
        // fixed order from page to page.
        return getSession().createQuery("from CashDeskClosure where operator = :operator order by toDate desc, id desc")
                .setParameter("operator", operator)
                .setFirstResult((Math.max(page, 1) - 1) * pageSize)
                .setMaxResults(pageSize)
                .list();
    }

    @Override
    public Long getOperatorClosureCount(final CashDeskOperator operator) {
        // HQL count(*) yields a Long, which is why the result is cast to Long rather than int.
        return (Long) getSession().createQuery("select count(*) from CashDeskClosure where operator = :operator")
                .setParameter("operator", operator)
                .uniqueResult();
    }

    @Override
    public CashDeskClosure getPreviousClosureFor(final CashDesk cashDesk) {
        // setMaxResults(1) keeps uniqueResult from throwing when the desk has several closures;
        // the latest toDate wins, then the highest id, and a desk with no closure gives null.
        return (CashDeskClosure) getSession()
                .createQuery("from CashDeskClosure where cashDesk = :cashDesk order by toDate desc, id desc")
                .setParameter("cashDesk", cashDesk)
                .setMaxResults(1)
                .uniqueResult();
    }

    @Override
    public FilterResult<CashDeskEvent> getUnclosedEvents(final Long cashDeskId, final DateTime fromDate,
                                                         final DateTime toDate, final List<CashDeskEventType> types,
                                                         final BaseFilter filter) {
        return new FilterResult<>(
                count(unclosedEventsCriteria(cashDeskId, fromDate, toDate, types)),
                results(unclosedEventsCriteria(cashDeskId, fromDate, toDate, types), filter),
                filter);
    }

    private Criteria activeCashDesksCriteria() {
        Criteria criteria = getSession().createCriteria(CashDesk.class);
        // Desks in any other state, such as REMOVED, are left out of every active and assigned
        // listing.
        criteria.add(Restrictions.in("state", new Object[] {CashDeskState.OPEN, CashDeskState.CLOSED}));
        return criteria;
    }

    private Criteria assignedCashDesksCriteria(final CashDeskOperator operator) {
        // The subquery walks the operator's assignedCashDesks collection and yields the ids of the
        // desks assigned to that operator.
        DetachedCriteria assignedIds = DetachedCriteria.forClass(CashDeskOperator.class, "operator");
        assignedIds.createAlias("operator.assignedCashDesks", "assignedCashDesk");
        assignedIds.add(Restrictions.eq("operator.id", operator.getId()));
        assignedIds.setProjection(Projections.property("assignedCashDesk.id"));

        Criteria criteria = activeCashDesksCriteria();
        // A desk is listed only when it is both active and among the operator's assigned ids.
        criteria.add(Subqueries.propertyIn("id", assignedIds));
        return criteria;
    }

    private Criteria closuresCriteria(final Long cashDeskId, final Long operatorId, final DateTime fromDate,
                                      final DateTime toDate) {
        // Every restriction is optional; with all arguments null every closure is counted and
        // paged.
        Criteria criteria = getSession().createCriteria(CashDeskClosure.class);
        if (cashDeskId != null) {
            criteria.add(Restrictions.eq("cashDesk.id", cashDeskId));
        }
        if (operatorId != null) {
            criteria.add(Restrictions.eq("operator.id", operatorId));
        }
        if (fromDate != null) {
            // A closure matches when its fromDate is at or after the lower bound and its toDate
            // strictly before the upper bound, so it lies inside the range.
            criteria.add(Restrictions.ge("fromDate", fromDate));
        }
        if (toDate != null) {
            criteria.add(Restrictions.lt("toDate", toDate));
        }
        return criteria;
    }

    // the events of the cash desk's unclosedEvents collection
    private Criteria unclosedEventsCriteria(final Long cashDeskId, final DateTime fromDate, final DateTime toDate,
                                            final List<CashDeskEventType> types) {
        // The subquery yields the ids held in the desk's unclosedEvents collection, so only events
        // not yet taken into a closure are returned.
        DetachedCriteria unclosedIds = DetachedCriteria.forClass(CashDesk.class, "cashDesk");
        unclosedIds.createAlias("cashDesk.unclosedEvents", "unclosedEvent");
        unclosedIds.add(Restrictions.eq("cashDesk.id", cashDeskId));
        unclosedIds.setProjection(Projections.property("unclosedEvent.id"));

        // Restrictions here name properties through the "event" alias that the main criteria is
        // created with.
        Criteria criteria = getSession().createCriteria(CashDeskEvent.class, "event");
        criteria.add(Subqueries.propertyIn("event.id", unclosedIds));
        if (fromDate != null) {
            criteria.add(Restrictions.ge("event.date", fromDate));
        }
        if (toDate != null) {
            criteria.add(Restrictions.lt("event.date", toDate));
        }
        // A null or empty type list applies no type restriction, so all unclosed events of the
        // desk are returned.
        if (types != null && !types.isEmpty()) {
            criteria.add(Restrictions.in("event.cashDeskEventType", types.toArray()));
        }
        return criteria;
    }
}
