/*
 * Hibernate data access for entitlements, their group and user mappings, and the per-user
 * assignments that point at those mappings. Lookups and counts use Criteria queries, while changes
 * are bulk HQL updates and deletes that run without loading entities. Most bulk methods that take
 * id or mapping lists return at once on null or empty input. Filtered listings build their
 * Criteria twice, once for the total count and once for the page of results. The default
 * entitlement is reached through the GROUP mapping whose value is '*'.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.exception.EntitlementNotFoundException;
import com.bridalio.vault.quota.Quota;

import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.stereotype.Repository;

import static com.bridalio.vault.entitlement.EntitlementMappingType.GROUP;
import static com.bridalio.vault.entitlement.EntitlementMappingType.USER;
import static com.bridalio.vault.exception.ErrorMessageKey.ENTITLEMENT_MAPPING_NOT_FOUND;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.hibernate.ScrollMode.FORWARD_ONLY;
import static org.hibernate.criterion.CriteriaSpecification.DISTINCT_ROOT_ENTITY;

@Repository
class EntitlementDao extends AbstractDao {


    /*Entitlement related queries*/
    Entitlement findEntitlement(String entitlementId) {
        Criteria criteria = getSession().createCriteria(Entitlement.class);
        criteria.add(Restrictions.eq("guid", entitlementId));
        return (Entitlement) criteria.uniqueResult();
    }

    /*UserToEntitlementMapping related queries*/
    Optional<UserToEntitlementMapping> findUserToEntitlementMapping(String userId) {
        // Empty when the user has no assignment.
        return Optional.ofNullable((UserToEntitlementMapping) getSession()
                .createQuery("from UserToEntitlementMapping where userId = :userId")
                .setString("userId", userId)
                .uniqueResult());
    }

    /**
     * Counts users assigned through one mapping; the rowCount projection yields a Long.
     */
    long countUserToEntitlementMappings(EntitlementMapping entitlementMapping) {
        Criteria criteria = getSession().createCriteria(UserToEntitlementMapping.class);
        criteria.add(Restrictions.eq("entitlementMapping", entitlementMapping));
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }

    /**
     * Deletes the assignments of every listed mapping in one statement, without loading them into
     * the session.
     */
    void removeUserToEntitlementMappings(List<EntitlementMapping> entitlementMappings) {
        getSession().createQuery("delete UserToEntitlementMapping where entitlementMapping in :entitlementMappings")
                .setParameterList("entitlementMappings", entitlementMappings)
                .executeUpdate();
    }

    /**
     * Null or empty input does nothing.
     */
    void removeUserToEntitlementMappingsByUserIds(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Deletes run in chunks of at most 2000 ids to bound the IN list. Example: 4500 ids give
        // three statements of 2000, 2000 and 500.
        for (List<String> partition : Lists.partition(userIds, 2000)) {
            getSession().createQuery("delete from UserToEntitlementMapping where userId in :userIds")
                    .setParameterList("userIds", partition)
                    .executeUpdate();
        }
    }

    /* EntitlementMapping queries */
    Optional<EntitlementMapping> getEntitlementMappingForUser(String userId) {
        return Optional.ofNullable(getEntitlementMapping(USER, userId));
    }

    Optional<EntitlementMapping> getEntitlementMappingForGroup(String groupId) {
        return Optional.ofNullable(getEntitlementMapping(GROUP, groupId));
    }

    FilterResult<Entitlement> getEntitlements(String summary, EntitlementType type, List<String> mappingValues,
            List<EntitlementMappingType> mappingTypes, BaseFilter filter) {
        // A separate Criteria with the same restrictions is built for the count and for the
        // results page.
        return new FilterResult<>(
                count(entitlementsCriteria(summary, type, mappingValues, mappingTypes)),
                results(entitlementsCriteria(summary, type, mappingValues, mappingTypes), filter),
                filter);
    }

    FilterResult<Entitlement> suggestEntitlements(String query, BaseFilter filter) {
        return new FilterResult<>(
                count(suggestEntitlementsCriteria(query)),
                results(suggestEntitlementsCriteria(query), filter),
                filter);
    }

    long countOfAssignedGroups(Entitlement entitlement) {
        return countOfAssigned(GROUP, entitlement);
    }

    long countOfAssignedUsers(Entitlement entitlement) {
        return countOfAssigned(USER, entitlement);
    }

    /**
     * All mappings of the entitlement, of any type, in query order.
     */
    List<EntitlementMapping> getEntitlementMappings(Entitlement entitlement) {
        return getSession().createQuery("from EntitlementMapping where entitlement = :entitlement")
                .setParameter("entitlement", entitlement)
                .list();
    }

    /*Quota queries*/
    List<Quota> getQuotas(List<String> quotaGuids) {
        Criteria criteria = getSession().createCriteria(Quota.class);
        criteria.add(Restrictions.in("guid", quotaGuids));
        // Drops duplicate Quota entities from the result list.
        criteria.setResultTransformer(DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    /*Payment queries*/
    List<PeriodicRecharge> getPeriodicRecharges(List<Long> periodicRecharges) {
        // Empty input returns an empty list without a query, so no empty IN clause is sent.
        if (periodicRecharges.isEmpty()) {
            return Lists.newArrayList();
        }
        Criteria criteria = getSession().createCriteria(PeriodicRecharge.class);
        criteria.add(Restrictions.in("id", periodicRecharges));
        return criteria.list();
    }

    Scroll<String> getUserIdsAssignedToMapping(EntitlementMapping entitlementMapping) {
        // Streams user ids forward only, 10,000 rows per fetch, so large assignment sets are not
        // loaded at once.
        return new Scroll<>(
                getSession().createQuery("select userId from UserToEntitlementMapping where entitlementMapping = :entitlementMapping")
                        .setParameter("entitlementMapping", entitlementMapping)
                        .setFetchSize(10_000)
                        .scroll(FORWARD_ONLY));
    }

    /*Entitlement update queries*/
    void deleteEntitlementMappings(List<Long> entitlementMappingIds) {
        // Null or empty ids are a no-op.
        if (entitlementMappingIds == null || entitlementMappingIds.isEmpty()) {
            return;
        }
        getSession().createQuery("delete EntitlementMapping where id in :entitlementMappingIds")
                .setParameterList("entitlementMappingIds", entitlementMappingIds)
                .executeUpdate();
    }

    EntitlementMapping getDefaultEntitlementMapping() {
        // Throws EntitlementNotFoundException when no GROUP mapping has the value '*'.
        return getEntitlementMappingForGroup("*").orElseThrow(
                () -> new EntitlementNotFoundException("Default entitlement has not been found.", ENTITLEMENT_MAPPING_NOT_FOUND, "*"));
    }

    void changeEntitlementForMappings(Entitlement entitlement, List<Long> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        // Repoints the mappings with these ids to another entitlement. Their ids are unchanged, so
        // user assignments follow them.
        getSession().createQuery("update EntitlementMapping set entitlement = :entitlement where id in :mappingIds")
                .setParameter("entitlement", entitlement)
                .setParameterList("mappingIds", mappings)
                .executeUpdate();
    }

    void changeUserEntitlementMapping(EntitlementMapping mapping, List<EntitlementMapping> oldMappings) {
        if (oldMappings == null || oldMappings.isEmpty()) {
            return;
        }
        // Moves every assignment that references any of the old mappings onto the single new
        // mapping.
        getSession().createQuery("update UserToEntitlementMapping set entitlementMapping = :newMapping where entitlementMapping in :oldMappings")
                .setParameter("newMapping", mapping)
                .setParameterList("oldMappings", oldMappings)
                .executeUpdate();
    }


    /* PRIVATE HELPERS --------------- */
    private EntitlementMapping getEntitlementMapping(EntitlementMappingType type, String value) {
        // Matches on type and value together, so a user id and a group id with the same text are
        // told apart. More than one match makes uniqueResult throw.
        return (EntitlementMapping) getSession().createQuery("from EntitlementMapping mapping where mapping.type = :typeUser and value = :value")
                .setParameter("typeUser", type)
                .setString("value", value)
                .uniqueResult();
    }

    /**
     * Counts mappings of one type owned by the entitlement.
     */
    private long countOfAssigned(EntitlementMappingType type, Entitlement entitlement) {
        Criteria criteria = getSession().createCriteria(EntitlementMapping.class);
        criteria.add(Restrictions.eq("entitlement", entitlement));
        criteria.add(Restrictions.eq("type", type));
        criteria.setProjection(Projections.rowCount());
        return (Long) criteria.uniqueResult();
    }

    private Criteria entitlementsCriteria(String summary, EntitlementType type, List<String> mappingValues,
            List<EntitlementMappingType> mappingTypes) {
        Criteria criteria = getSession().createCriteria(Entitlement.class);
        // Summary matches as a substring; a blank summary or a null type adds no restriction.
        if (isNotBlank(summary)) {
            criteria.add(Restrictions.like("summary", summary, MatchMode.ANYWHERE));
        }
        if (type != null) {
            criteria.add(Restrictions.eq("type", type));
        }
        // only entitlements with a mapping that matches the filter, as the list shows them
        DetachedCriteria mappings = DetachedCriteria.forClass(EntitlementMapping.class, "mapping")
                .setProjection(Projections.property("mapping.entitlement.guid"));
        // Empty value or type lists add no restriction, but the subquery still keeps only
        // entitlements that have at least one mapping.
        if (!mappingValues.isEmpty()) {
            mappings.add(Restrictions.in("mapping.value", mappingValues));
        }
        if (!mappingTypes.isEmpty()) {
            mappings.add(Restrictions.in("mapping.type", mappingTypes));
        }
        criteria.add(Subqueries.propertyIn("guid", mappings));
        return criteria;
    }

    private Criteria suggestEntitlementsCriteria(String query) {
        Criteria criteria = getSession().createCriteria(Entitlement.class);
        // Case-insensitive substring match on summary. Unlike entitlementsCriteria, there is no
        // mapping subquery.
        criteria.add(Restrictions.like("summary", query, MatchMode.ANYWHERE).ignoreCase());
        criteria.setResultTransformer(DISTINCT_ROOT_ENTITY);
        return criteria;
    }
}
