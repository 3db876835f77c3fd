/*
 * Runs the Hibernate queries for quota subjects: lookups by guid and paged listings of the
 * subjects assigned to a quota. Each query leaves out subjects in REMOVED state. Listings are
 * split into personal subjects, those not linked from any SharedSubject, and SharedSubject rows,
 * each returned as a FilterResult with a total count and one page.
 */
package com.bridalio.quota.quotasubject;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.subject.SharedSubject;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

class QuotaSubjectDao extends AbstractDao {

    /**
     * uniqueResult returns null when no non-REMOVED row matches and throws if more than one does.
     */
    QuotaSubject findByGuid(String guid) {
        return (QuotaSubject) getSession()
                .createQuery("from QuotaSubject where guid=:guid and state != :state")
                .setString("guid", guid)
                .setParameter("state", QuotaSubjectState.REMOVED)
                .uniqueResult();
    }

    public List<QuotaSubject> findByGuids(List<String> guids) {
        // Avoids running an IN clause with an empty parameter list; null and empty both give a new
        // empty list.
        if (guids == null || guids.isEmpty()) {
            return Lists.newArrayList();
        }

        return (List<QuotaSubject>) getSession()
                .createQuery("from QuotaSubject where guid in (:guids) and state != :state")
                .setParameterList("guids", guids)
                .setParameter("state", QuotaSubjectState.REMOVED)
                .list();
    }

    /**
     * Separate Criteria instances are built for the total and for the page, so the two queries
     * share no state.
     */
    FilterResult<QuotaSubject> filterPersonalQuotaSubjects(String quotaGuid, BaseFilter filter) {
        return new FilterResult<>(
                count(filteredAssignedActivePersonalQuotaSubjectCriteria(quotaGuid)),
                results(filteredAssignedActivePersonalQuotaSubjectCriteria(quotaGuid), filter),
                filter);
    }

    FilterResult<SharedSubject> filterSharedQuotaSubjects(String quotaGuid, BaseFilter filter) {
        return new FilterResult<>(
                count(filteredAssignedActiveSharedQuotaSubjectCriteria(quotaGuid)),
                results(filteredAssignedActiveSharedQuotaSubjectCriteria(quotaGuid), filter),
                filter);
    }

    /**
     * Selects subjects that hold the quota, are not REMOVED and whose guid is absent from the
     * sharedQuotaSubjects subquery. The join to quotas can return a subject once per matching row,
     * so DISTINCT_ROOT_ENTITY collapses duplicates, and FetchMode.SELECT loads the quotas
     * collection with its own select.
     */
    private Criteria filteredAssignedActivePersonalQuotaSubjectCriteria(String quotaGuid) {
        Criteria criteria = getSession().createCriteria(QuotaSubject.class, "subject");
        criteria.createAlias("quotas", "quota");
        criteria.add(Restrictions.eq("quota.guid", quotaGuid));
        criteria.add(Restrictions.ne("state", QuotaSubjectState.REMOVED));
        criteria.add(Subqueries.propertyNotIn("quotaSubjectId.guid", sharedQuotaSubjects()));
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.setFetchMode("quotas", FetchMode.SELECT);

        return criteria;
    }

    /**
     * Subquery projecting the guid of the quota subject referenced by each SharedSubject, used to
     * keep shared subjects out of the personal listing.
     */
    private DetachedCriteria sharedQuotaSubjects() {
        DetachedCriteria dc = DetachedCriteria.forClass(SharedSubject.class, "subject");

        dc.createAlias("subject.quotaSubject", "sharedQuotaSubject");
        dc.setProjection(Projections.property("sharedQuotaSubject.quotaSubjectId.guid"));

        return dc;
    }

    /**
     * Same pattern from the SharedSubject side: joins through its quota subject to that subject's
     * quotas, keeps rows whose quota matches and excludes REMOVED ones, and loads quotaSubject and
     * its quotas by separate selects.
     */
    private Criteria filteredAssignedActiveSharedQuotaSubjectCriteria(String quotaGuid) {
        Criteria criteria = getSession().createCriteria(SharedSubject.class, "subject");

        criteria.createAlias("subject.quotaSubject", "quotaSubject");
        criteria.createAlias("quotaSubject.quotas", "quota");
        criteria.add(Restrictions.eq("quota.guid", quotaGuid));
        criteria.add(Restrictions.ne("state", QuotaSubjectState.REMOVED));
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        criteria.setFetchMode("quotaSubject", FetchMode.SELECT);
        criteria.setFetchMode("quotaSubject.quotas", FetchMode.SELECT);

        return criteria;
    }
}
