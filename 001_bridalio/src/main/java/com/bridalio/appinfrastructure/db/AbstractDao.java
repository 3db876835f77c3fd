/*
 * Base for DAOs that work in the session bound to the current context through
 * SessionFactory.getCurrentSession, so every method needs an open transaction or session context.
 * Subclasses build a Criteria and pass it to count for the total. They list the page through
 * results, which adds the filter's sort order and then its paging.
 */
package com.bridalio.appinfrastructure.db;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.metadata.ClassMetadata;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the DAOs: the current Hibernate session, the common write operations and the filtering helpers.
 */
public abstract class AbstractDao {

    /**
     * Injected by Spring through the setter; getSession and count depend on it.
     */
    private SessionFactory sessionFactory;

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    public void save(final Object entity) {
        getSession().save(entity);
    }

    /**
     * Updates the entity and flushes, so that a violated constraint is reported to the caller.
     */
    public void update(final Object entity) {
        getSession().update(entity);
        getSession().flush();
    }

    public void delete(final Object entity) {
        getSession().delete(entity);
    }

    /**
     * Locks the row of the entity for writing until the end of the transaction.
     */
    public void lock(final Object entity) {
        getSession().buildLockRequest(new LockOptions(LockMode.PESSIMISTIC_WRITE)).lock(entity);
    }

    public void flush() {
        getSession().flush();
    }

    public void clear() {
        getSession().clear();
    }

    /**
     * The number of distinct root entities the criteria selects (joined collections do not multiply them).
     */
    protected int count(final Criteria criteria) {
        // The cast means only criteria created by a Hibernate session work here; their entity name
        // is used to look up the mapping.
        ClassMetadata metadata = sessionFactory.getClassMetadata(((CriteriaImpl) criteria).getEntityOrClassName());
        // For a simple identifier, distinct ids are counted, so a root joined to three collection
        // rows counts once. For a composite id or an unmapped name, rows are counted, and joins
        // can multiply them.
        Projection projection = metadata != null && !metadata.getIdentifierType().isComponentType()
                ? Projections.countDistinct(metadata.getIdentifierPropertyName())
                : Projections.rowCount();
        // The projection stays on the criteria, so the same criteria no longer returns entities;
        // list the page with a separate Criteria.
        return ((Number) criteria.setProjection(projection).uniqueResult()).intValue();
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> results(final Criteria criteria, final BaseFilter filter) {
        addOrder(criteria, filter);
        addPagination(criteria, filter);
        return criteria.list();
    }

    protected Criteria addOrder(final Criteria criteria, final BaseFilter filter) {
        if (filter != null && filter.getSortColumn() != null && filter.getSortOrder() != null) {
            // A sort column can map to several properties, each ordered in the same direction:
            // {"lastName", "firstName"} with DESC adds two descending orders.
            for (String column : filter.getSortColumn().getColumnNames()) {
                criteria.addOrder(filter.getSortOrder() == SortOrder.DESC ? Order.desc(column) : Order.asc(column));
            }
        }
        return criteria;
    }

    protected Criteria addPagination(final Criteria criteria, final BaseFilter filter) {
        if (filter != null && filter.getPage() != null && filter.getPageSize() != null) {
            // Pages are 1-based, and zero or a negative page becomes page 1. For example, page 3
            // with size 20 starts at row 40 and reads 20 rows.
            int page = filter.getPage() <= 0 ? 1 : filter.getPage();
            criteria.setFirstResult((page - 1) * filter.getPageSize());
            criteria.setMaxResults(filter.getPageSize());
        }
        return criteria;
    }

    @Autowired
    public void setSessionFactory(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
