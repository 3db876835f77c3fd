/*
 * Serves subject listing, export and bulk state changes from two sources: native SQL that merges
 * customer and quota_subject rows by guid, and Hibernate Criteria or HQL over SharedSubject
 * entities. For the native path, getWhereClause turns the filter arguments into SQL text and
 * addParams binds the same inputs to its named placeholders. Paged results pair a page query with
 * a count query, and both are built from one where clause. SubjectParam lists give each select
 * expression and alias together, which feeds the select list, the scalar registration and the
 * aliasToBean mapping. Export inlines GUIDs into the SQL after checking each one.
 */
package com.bridalio.vault.subject;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.util.Constants;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * getSession, count and results are called unqualified and are not declared here, so they come
 * from AbstractDao; every query in this class runs on the session that getSession returns.
 */
public class SubjectDao extends AbstractDao {

    /**
     * Text that concat places between SQL pieces to build the '%' + :name + '%' like patterns, so
     * it must be the string concatenation operator of the database in use.
     */
    @Autowired
    @Qualifier("dbConcatOperator")
    private String concatOperator;

    /**
     * Returns one page of merged customer and quota subject rows together with the total match
     * count. The page query and the count query each rebuild the where clause from the same
     * arguments, so the total covers the same rows that are paged over. filter must not be null,
     * since paging and ordering read it.
     */
    FilterResult<Subject> filter(List<String> nameOrNames,
                                        String entitlementGuid,
                                        EntitlementType entitlementType,
                                        String status,
                                        Operator operator,
                                        BigDecimal personalBalance,
                                        Boolean debt,
                                        BaseFilter filter) {

        // list() runs the paged query, and aliasToBean turns each row into a Subject.
        List<Subject> subjects = filterSubjects(nameOrNames, entitlementGuid,
                entitlementType, status, operator, personalBalance, debt, filter).list();

        long count = countOfFilteredSubjects(nameOrNames, entitlementGuid, entitlementType, status, operator,
                personalBalance, debt);

        // The long count is narrowed to int because that is what FilterResult takes.
        return new FilterResult<>((int) count, subjects, filter);
    }

    /**
     * Reuses filterSubjectsQuery with no ordering and the single select expression
     * coalesce(c.guid, qs.guid), so each row is just the merged guid. No scalars or transformer
     * are set, so rows come back as plain column values. A row repeats once per entitlement
     * mapping that the joins match.
     */
    Scroll<String> filterSubjectsGuids(List<String> nameOrNames,
                                              String entitlementGuid,
                                              EntitlementType entitlementType,
                                              String status,
                                              Operator operator,
                                              BigDecimal personalBalance,
                                              Boolean debt) {

        SQLQuery query = filterSubjectsQuery(nameOrNames, entitlementGuid, entitlementType, status, operator,
                personalBalance, debt, "", "coalesce(c.guid, qs.guid)");

        // A read-only, forward-only scroll with a fetch size of 1000 streams the guids instead of
        // loading every match into memory.
        return new Scroll<>(query
                .setReadOnly(true)
                .setFetchSize(1000)
                .scroll(ScrollMode.FORWARD_ONLY));
    }

    /**
     * sharedSubjectsCriteria is built twice because the count call sets a projection on its own
     * Criteria. Reusing that instance for results would return projected ids instead of
     * SharedSubject entities.
     */
    FilterResult<SharedSubject> filterSharedSubjects(List<String> nameOrNames,
                                                            String entitlementGuid,
                                                            EntitlementType entitlementType,
                                                            String status,
                                                            Operator operator,
                                                            BigDecimal personalBalance,
                                                            Boolean debt,
                                                            BaseFilter filter) {
        return new FilterResult<>(
                count(sharedSubjectsCriteria(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, debt)
                        .setProjection(Projections.property("id"))),
                results(sharedSubjectsCriteria(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, debt), filter),
                filter);
    }

    /**
     * Streams the guids of SharedSubjects that match the same criteria used by
     * filterSharedSubjects, replacing the entity result with a guid projection.
     */
    Scroll<String> filterSharedSubjectsGuids(List<String> nameOrNames,
                                                    String entitlementGuid,
                                                    EntitlementType entitlementType,
                                                    String status,
                                                    Operator operator,
                                                    BigDecimal personalBalance,
                                                    Boolean debt) {

        Criteria criteria = sharedSubjectsCriteria(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, debt);
        criteria.setProjection(Projections.property("guid"));

        return new Scroll<>(criteria
                .setReadOnly(true)
                .setFetchSize(1000)
                .scroll(ScrollMode.FORWARD_ONLY));
    }

    /**
     * Looks up the mapping through the UserToEntitlementMapping link whose userId equals the
     * subject guid. No match gives an empty Optional, and more than one match makes uniqueResult
     * throw.
     */
    Optional<EntitlementMapping> findEntitlementMapping(String subjectGuid) {
        return Optional.ofNullable((EntitlementMapping) getSession()
                .createQuery("select em.entitlementMapping from UserToEntitlementMapping em where em.userId = :subjectGuid")
                .setString("subjectGuid", subjectGuid)
                .uniqueResult());
    }

    /**
     * A shared mapping is found by its value equal to the group id and its target type SHARED.
     * uniqueResult throws if several mappings match both conditions.
     */
    Optional<EntitlementMapping> findSharedEntitlementMapping(String groupId) {
        return Optional.ofNullable((EntitlementMapping) getSession()
                .createQuery("from EntitlementMapping where value = :groupId and targetType = :targetType")
                .setString("groupId", groupId)
                .setParameter("targetType", EntitlementTargetType.SHARED)
                .uniqueResult());
    }

    /**
     * Matches on guid only, with no state condition, so a REMOVED subject is still returned.
     */
    Optional<SharedSubject> findSharedSubject(String subjectGuid) {
        Criteria criteria = getSession().createCriteria(SharedSubject.class);
        criteria.add(Restrictions.eq("guid", subjectGuid));
        return Optional.ofNullable((SharedSubject) criteria.uniqueResult());
    }

    /**
     * REMOVED subjects are excluded, so an externalId reused after a removal resolves to the live
     * subject only.
     */
    Optional<SharedSubject> findSharedSubjectByExternalId(String externalId) {
        Criteria criteria = getSession().createCriteria(SharedSubject.class);
        criteria.add(Restrictions.eq("externalId", externalId));
        criteria.add(Restrictions.ne("state", SubjectState.REMOVED));

        return Optional.ofNullable((SharedSubject) criteria.uniqueResult());
    }

    /**
     * A null or empty list returns an empty Optional and no query runs. Otherwise the non-removed
     * matches are streamed. setReadOnly is not called, so the loaded entities stay managed by the
     * session.
     */
    Optional<Scroll<SharedSubject>> findSharedSubjectsByExternalId(List<String> externalIds) {
        if (externalIds != null && !externalIds.isEmpty()) {
            Query query = getSession()
                    .createQuery("from SharedSubject where state != :removedState and externalId in :externalIds")
                    .setParameter("removedState", SubjectState.REMOVED)
                    .setParameterList("externalIds", externalIds);

            return Optional.of(new Scroll<>(query.setFetchSize(1000).scroll(ScrollMode.FORWARD_ONLY)));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Matches by the quotaSubject association with no state condition.
     */
    Optional<SharedSubject> findSharedSubject(QuotaSubject quotaSubject) {
        Criteria criteria = getSession().createCriteria(SharedSubject.class);
        criteria.add(Restrictions.eq("quotaSubject", quotaSubject));
        return Optional.ofNullable((SharedSubject) criteria.uniqueResult());
    }

    /**
     * Exports one row per group of columns for the given guids, and returns an empty list for null
     * or empty input. In the MessageFormat text, {0} is the export select list and {1} is the
     * inlined guid list used in both CTEs. For example, guids a1 and b2 give 'a1','b2'. A quote is
     * MessageFormat's escape character, so each doubled quote around REMOVED comes out as a single
     * quote in the SQL. The full outer join keeps guids found only in customer or only in
     * quota_subject. The group by must list every non-aggregated expression from exportParams, so
     * that sum(d.amount) and sum(qrr.reserved_value) total within each group.
     */
    List<ExportSubjectDto> subjectsToExport(List<String> guids) {
        if (guids != null && !guids.isEmpty()) {
            String guidsInline = validateAndReturnInline(guids);

            SQLQuery query = getSession().createSQLQuery(MessageFormat.format("with c as (" +
                            "select * from customer where state != ''REMOVED'' and guid in ({1}))," +
                            " qs as (" +
                            "select * from quota_subject where state != ''REMOVED'' and guid in ({1}))" +
                            " select {0}" +
                            " from c left join money_account ma on c.id = ma.customer_id" +
                            " left join api_user au on ma.api_user_id = au.id" +
                            " left join debt d on c.id = d.customer_id" +
                            " full outer join qs on c.guid = qs.guid" +
                            " left join quota_subject_quota qsq on qs.guid = qsq.quota_subject_guid and qs.creation_date = qsq.quota_subject_creation_date" +
                            " left join quota_consumption_counter qcc on qsq.quota_subject_guid = qcc.quota_subject_guid and qsq.quota_subject_creation_date = qcc.quota_subject_creation_date and qcc.quota_guid = qsq.quota_guid" +
                            " left join quota q on q.guid = qsq.quota_guid" +
                            " left join quota_reservation_record qrr on qcc.guid = qrr.counter_guid" +
                            " left join user_entitlement_mapping ue on ue.user_id = qs.guid or ue.user_id = c.guid" +
                            " left join (select * from entitlement_mapping) em on em.id = ue.entitlement_mapping_id" +
                            " left join (select * from entitlement) e on e.guid = em.entitlement_id" +
                            " group by coalesce(c.guid, qs.guid), qs.name, c.name, c.lookup_key, c.state, ma.balance, ma.minimum_balance, ma.type," +
                            " au.name, qcc.consumption, qcc.quota_increase, q.name, q.value, e.summary, e.discriminator;", getSelectParams(exportParams()), guidsInline));

            // aliasToBean sets each ExportSubjectDto property named by a column alias. addScalars
            // registers each alias from exportParams as a returned column, so the transformer
            // receives values under those exact names.
            query.setResultTransformer(Transformers.aliasToBean(ExportSubjectDto.class));
            addScalars(query, exportParams());

            // The raw list from the native query is returned as a typed list without any
            // per-element check.
            return query.list();
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * Soft-deletes in bulk: state becomes REMOVED, deleted is set to each row's own guid, and the
     * entitlement mapping is cleared. The null is bound with an explicit BIG_INTEGER type because
     * a bare null gives Hibernate no type to bind. Rows are not filtered by their current state.
     * As a bulk HQL update, it does not change SharedSubject instances already loaded in the
     * session.
     */
    void removeSubjects(List<String> externalIds) {
        if (externalIds != null && !externalIds.isEmpty()) {
            getSession()
                    .createQuery("update SharedSubject set state = :state, deleted = guid, entitlementMapping = :entitlementMapping where externalId in :externalIds")
                    .setParameter("state", SubjectState.REMOVED)
                    .setParameter("entitlementMapping", null, StandardBasicTypes.BIG_INTEGER)
                    .setParameterList("externalIds", externalIds)
                    .executeUpdate();
        }
    }

    /**
     * Only detaches the entitlement mapping and leaves state unchanged. Like removeSubjects, it
     * does nothing for null or empty input and bypasses entities already loaded in the session.
     */
    void removeEntitlementMappings(List<String> externalIds) {
        if (externalIds != null && !externalIds.isEmpty()) {
            getSession()
                    .createQuery("update SharedSubject set entitlementMapping = null where externalId in :externalIds")
                    .setParameterList("externalIds", externalIds)
                    .executeUpdate();
        }
    }

    /**
     * Builds the SharedSubject filter. Customer and its debts are left-joined so that subjects
     * without a customer or without debts stay in, and the debt alias is used by the debt
     * condition further down.
     */
    private Criteria sharedSubjectsCriteria(List<String> nameOrNames,
                                                   String entitlementGuid,
                                                   EntitlementType entitlementType,
                                                   String status,
                                                   Operator operator,
                                                   BigDecimal personalBalance,
                                                   Boolean debt) {
        Criteria criteria = getSession().createCriteria(SharedSubject.class, "subject");

        criteria.createAlias("subject.customer", "cust", JoinType.LEFT_OUTER_JOIN);

        String debtsAssociationPath = "cust.debts";
        criteria.createAlias(debtsAssociationPath, "debt", JoinType.LEFT_OUTER_JOIN);
        criteria.setFetchMode(debtsAssociationPath, FetchMode.JOIN);

        if (nameOrNames != null) {
            // Blank names are dropped and the rest trimmed. One remaining name becomes a substring
            // match on name anywhere, and several become an exact IN match on name. If every name
            // is blank, no name condition is added.
            nameOrNames = nameOrNames.stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toList());

            if (!nameOrNames.isEmpty()) {
                if (nameOrNames.size() == 1) {
                    criteria.add(Restrictions.like("name", nameOrNames.get(0), MatchMode.ANYWHERE));
                } else {
                    criteria.add(Restrictions.in("name", nameOrNames));
                }
            }
        }
        if (StringUtils.isNotBlank(entitlementGuid) || entitlementType != null) {
            // createAlias without a join type is an inner join, so subjects with no entitlement
            // mapping drop out whenever an entitlement guid or type is given.
            criteria.createAlias("subject.entitlementMapping", "em");
            criteria.createAlias("em.entitlement", "e");

            if (StringUtils.isNotBlank(entitlementGuid)) {
                criteria.add(Restrictions.eq("e.guid", entitlementGuid));
            }
            if (entitlementType != null) {
                criteria.add(Restrictions.eq("e.type", entitlementType));
            }
        }
        if (StringUtils.isNotBlank(status)) {
            // SubjectState.valueOf throws IllegalArgumentException for a status that names no
            // constant. The status is compared with the customer's state, not the SharedSubject's.
            criteria.add(Restrictions.eq("cust.state", SubjectState.valueOf(status)));
        }


        if (personalBalance != null && operator != null) {
            // An inner join to the personal money account, so subjects without one are excluded
            // once a balance comparison is requested. Both personalBalance and operator are
            // needed; with only one of them, the balance is ignored.
            criteria.createAlias("cust.personalMoneyAccount", "moneyAccount");
            switch (operator) {
                case EQUALS:
                    criteria.add(Restrictions.eq("moneyAccount.balance", personalBalance));
                    break;
                case GREATER_THAN:
                    criteria.add(Restrictions.gt("moneyAccount.balance", personalBalance));
                    break;
                case LESS_THAN:
                    criteria.add(Restrictions.lt("moneyAccount.balance", personalBalance));
                    break;
                default:
                    // Reached only for an Operator constant other than the three handled here.
                    throw new IllegalStateException("Unknown operator: " + operator);
            }
        }

        // true keeps subjects that have a joined debt row with an amount above zero. false keeps
        // only subjects that pass the null-or-empty test on the debts collection.
        if (debt != null) {
            if (debt) {
                criteria.add(Restrictions.gt("debt.amount", BigDecimal.ZERO));
            } else {
                criteria.add(Restrictions.or(
                        Restrictions.isNull(debtsAssociationPath),
                        Restrictions.isEmpty(debtsAssociationPath)));
            }
        }
        // REMOVED subjects are always excluded, whatever the other filters.
        criteria.add(Restrictions.ne("state", SubjectState.REMOVED));
        // The debts join can return one row per debt for the same subject. DISTINCT_ROOT_ENTITY
        // folds these duplicates into one entity in memory after the rows are fetched.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        return criteria;
    }

    /**
     * Pairs each SQL expression with its alias for the native filter query. Each alias must match
     * a Subject property for aliasToBean, and the list order is the select order. name prefers the
     * quota subject name and falls back to the customer name.
     */
    private List<SubjectParam> filterParams() {
        List<SubjectParam> params = Lists.newArrayList();

        params.add(new SubjectParam("coalesce(c.guid, qs.guid)", "subjectGuid"));
        params.add(new SubjectParam("e.guid", "entitlementGuid"));
        params.add(new SubjectParam("c.name", "subjectName"));
        params.add(new SubjectParam("qs.name", "quotaSubjectName"));
        params.add(new SubjectParam("coalesce(qs.name, c.name)", "name"));
        params.add(new SubjectParam("c.lookup_key", "subjectLookupKey"));
        params.add(new SubjectParam("c.state", "customerState"));
        params.add(new SubjectParam("qs.state", "quotaSubjectState"));
        params.add(new SubjectParam("e.discriminator", "entitlementType"));
        params.add(new SubjectParam("em.target_type", "entitlementTargetType"));
        params.add(new SubjectParam("e.summary", "entitlementSummary"));
        params.add(new SubjectParam("ma.balance", "personalBalance"));
        params.add(new SubjectParam("ma.minimum_balance", "minimumBalance"));
        params.add(new SubjectParam("d.amount", "totalDebt"));

        return params;
    }

    /**
     * The two sum() entries are the only aggregates. Any new non-aggregate entry must also be
     * added to the group by in subjectsToExport, or the database will reject the query.
     */
    private List<SubjectParam> exportParams() {
        List<SubjectParam> params = Lists.newArrayList();

        params.add(new SubjectParam("coalesce(c.guid, qs.guid)", "guid"));
        params.add(new SubjectParam("qs.name", "quotaSubjectName"));
        params.add(new SubjectParam("c.name", "prepaidAccountName"));
        params.add(new SubjectParam("c.lookup_key", "prepaidAccountLookupKey"));
        params.add(new SubjectParam("c.state", "prepaidAccountStatus"));
        params.add(new SubjectParam("ma.balance", "accountBalance"));
        params.add(new SubjectParam("ma.minimum_balance", "prepaidAccountMinimumBalance"));
        params.add(new SubjectParam("ma.type", "prepaidAccountType"));
        params.add(new SubjectParam("au.name", "virtualAccountName"));
        params.add(new SubjectParam("sum(d.amount)", "prepaidAccountDebt"));
        params.add(new SubjectParam("qcc.consumption", "quotaConsumption"));
        params.add(new SubjectParam("qcc.quota_increase", "quotaIncrease"));
        params.add(new SubjectParam("sum(qrr.reserved_value)", "quotaReserved"));
        params.add(new SubjectParam("q.name", "quotaName"));
        params.add(new SubjectParam("q.value", "quotaValue"));
        params.add(new SubjectParam("e.summary", "entitlementSummary"));
        params.add(new SubjectParam("e.discriminator", "entitlementType"));

        return params;
    }

    /**
     * Pages are 1-based. For example, page 3 with a page size of 20 gives a first result of 40 and
     * at most 20 rows. A page of 0 would give a negative offset.
     */
    private Query filterSubjects(List<String> nameOrNames,
                                 String entitlementGuid,
                                 EntitlementType entitlementType,
                                 String status,
                                 Operator operator,
                                 BigDecimal personalBalance,
                                 Boolean debt,
                                 BaseFilter filter) {
        Query query = filterSubjects(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, debt, getOrderByClause(filter));
        query.setFirstResult((filter.getPage() - 1) * filter.getPageSize())
                .setMaxResults(filter.getPageSize());
        return query;
    }

    /**
     * Builds the select list, registers a scalar for every alias and maps the rows to Subject.
     * filterParams is called twice, and both calls return the same list in the same order.
     */
    private Query filterSubjects(List<String> nameOrNames,
                                 String entitlementGuid,
                                 EntitlementType entitlementType,
                                 String status,
                                 Operator operator,
                                 BigDecimal personalBalance,
                                 Boolean debt,
                                 String orderBy) {

        String selectParams = getSelectParams(filterParams());
        SQLQuery query = filterSubjectsQuery(nameOrNames, entitlementGuid, entitlementType, status, operator,
                personalBalance, debt, orderBy, selectParams);

        addScalars(query, filterParams());

        query.setResultTransformer(Transformers.aliasToBean(Subject.class));
        return query;
    }

    /**
     * The where clause and its bindings come from the same arguments. debt is not passed to
     * addParams because its conditions use literals and no placeholders.
     */
    private SQLQuery filterSubjectsQuery(List<String> nameOrNames,
                                         String entitlementGuid,
                                         EntitlementType entitlementType,
                                         String status,
                                         Operator operator,
                                         BigDecimal personalBalance,
                                         Boolean debt,
                                         String orderBy,
                                         String selectParams) {
        String whereClause = getWhereClause(nameOrNames, entitlementGuid, entitlementType, operator, personalBalance,
                status, debt);
        SQLQuery query = filterSqlQuery(whereClause, selectParams, orderBy);

        addParams(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, query);
        return query;
    }

    /**
     * For example, the first two filter params give "coalesce(c.guid, qs.guid) as subjectGuid,
     * e.guid as entitlementGuid".
     */
    private String getSelectParams(List<SubjectParam> params) {
        return params.stream()
                .map(param -> String.format("%s as %s", param.dbParamPath, param.paramName))
                .collect(Collectors.joining(", "));
    }

    /**
     * Counts rows over the same joins and where clause as the page query, without ordering. There
     * is no distinct in either query, so a subject joined to two entitlement mappings counts
     * twice, just as it appears twice in the pages.
     */
    private long countOfFilteredSubjects(List<String> nameOrNames,
                                         String entitlementGuid,
                                         EntitlementType entitlementType,
                                         String status,
                                         Operator operator,
                                         BigDecimal personalBalance,
                                         Boolean debt) {
        String whereClause = getWhereClause(nameOrNames, entitlementGuid, entitlementType, operator, personalBalance,
                status, debt);

        String selectParams = "count(1) ";
        SQLQuery query = filterSqlQuery(whereClause, selectParams, "");
        addParams(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, query);

        // Cast through Number because the Java type a driver returns for count(1) varies.
        return ((Number) query.uniqueResult()).longValue();
    }

    /**
     * No sort order means no order by. Otherwise each column name of the sort column gets the same
     * direction. For example, columns name and subjectGuid with order ASC give " order by name
     * ASC,subjectGuid ASC". The column names go into the SQL as they are, so they must be
     * expressions or aliases valid in the select.
     */
    private String getOrderByClause(BaseFilter filter) {
        if (filter.getSortOrder() == null) {
            return "";
        }

        return " order by " + Arrays.asList(filter.getSortColumn().getColumnNames()).stream()
                .map(input -> input + " " + filter.getSortOrder())
                .collect(Collectors.joining(","));
    }

    /**
     * Each alias registered here must be present in the select list, otherwise reading the results
     * fails.
     */
    private void addScalars(SQLQuery query, List<SubjectParam> params) {
        params.forEach(param -> query.addScalar(param.paramName));
    }

    /**
     * Both sides leave out REMOVED rows and any guid held by a non-removed subject row, and the
     * full outer join merges a customer and a quota subject that share a guid. Debt is summed per
     * customer first, so d.amount is the total debt and does not multiply rows. The entitlement
     * joins match a mapping on either guid, giving one row per mapping. whereClause is appended
     * after the trailing space, and orderByClause is either empty or starts with a space.
     */
    private SQLQuery filterSqlQuery(String whereClause, String selectParams, String orderByClause) {
        return getSession().createSQLQuery("select " + selectParams +
                " from (select * from customer where state != 'REMOVED' and guid not in (select guid from subject where state != 'REMOVED')) c left join money_account ma on c.personal_money_account_id = ma.id" +
                " left join (select customer_id, sum(amount) as amount from debt group by customer_id) d on c.id = d.customer_id" +
                " full outer join (select * from quota_subject where state != 'REMOVED' and guid not in (select guid from subject where state != 'REMOVED')) qs on c.guid = qs.guid" +
                " left join user_entitlement_mapping ue on ue.user_id = qs.guid or ue.user_id = c.guid" +
                " left join (select * from entitlement_mapping) em on em.id = ue.entitlement_mapping_id" +
                " left join (select * from entitlement where guid is not null) e on e.guid = em.entitlement_id " + whereClause + orderByClause);
    }

    /**
     * Must bind exactly the placeholders that getWhereClause emitted. Hibernate fails when a named
     * parameter in the query is left unset, or when a name is set that the query does not contain.
     * It applies the same blank filtering and trimming, so lookupKey0, lookupKey1 and so on line
     * up with the generated SQL.
     */
    private void addParams(List<String> nameOrNames,
                           String entitlementGuid,
                           EntitlementType entitlementType,
                           String status,
                           Operator operator,
                           BigDecimal personalBalance,
                           Query query) {
        if (nameOrNames != null && !nameOrNames.isEmpty()) {
            nameOrNames = nameOrNames.stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toList());

            if (!nameOrNames.isEmpty()) {
                if (nameOrNames.size() == 1) {
                    // One name is bound twice: name is used for the customer and quota subject
                    // name matches, and lookupKey for the lookup key match.
                    query.setString("name", nameOrNames.get(0));
                    query.setString("lookupKey", nameOrNames.get(0));
                } else {
                    for (int i = 0; i < nameOrNames.size(); i++) {
                        query.setString("lookupKey" + i, nameOrNames.get(i));
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(entitlementGuid)) {
            query.setString("entitlementGuid", entitlementGuid);
        }
        if (StringUtils.isNotBlank(status)) {
            // Bound as a raw string and compared directly with c.state. Unlike the Criteria path,
            // it is not checked against SubjectState.
            query.setString("status", status);
        }
        if (entitlementType != null) {
            // The enum constant name is what is compared with e.discriminator.
            query.setString("entitlementType", entitlementType.name());
        }
        // Both values are required, matching the condition in getWhereClause.
        if (personalBalance != null && operator != null) {
            query.setBigDecimal("personalBalance", personalBalance);
        }
    }

    private String getWhereClause(List<String> nameOrNames,
                                  String entitlementGuid,
                                  EntitlementType entitlementType,
                                  Operator operator,
                                  BigDecimal personalBalance,
                                  String status,
                                  Boolean debt) {
        // Starting with "where 1=1 " lets every later condition begin with " and", whichever ones
        // are present.
        StringBuilder whereClause = new StringBuilder("where 1=1 ");
        removeSubjectsWithoutAccount(whereClause);

        if (nameOrNames != null) {
            nameOrNames = nameOrNames.stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toList());

            if (!nameOrNames.isEmpty()) {
                if (nameOrNames.size() == 1) {
                    // A case-insensitive substring match on customer name, lookup key or quota
                    // subject name. Each concat call joins '%', the placeholder and '%' with the
                    // configured operator.
                    whereClause.append(" and (lower(c.name) like lower(" + concat("'%'", ":name", "'%'") + ")" +
                            " or lower(c.lookup_key) like lower(" + concat("'%'", ":lookupKey", "'%'") + ")" +
                            " or lower(qs.name) like lower(" + concat("'%'", ":name", "'%'") + ") )");
                } else {
                    // Several names match only the lookup key, exactly and ignoring case. With
                    // three names this builds " and (lower(c.lookup_key) in
                    // (lower(:lookupKey0),lower(:lookupKey1),lower(:lookupKey2)))". The last item
                    // gets no "),", so the three closing brackets close its lower, the in list and
                    // the group.
                    whereClause.append(" and (");

                    final StringBuilder lookupKeysBuilder = new StringBuilder();
                    for (int i = 0; i < nameOrNames.size(); i++) {
                        lookupKeysBuilder.append("lower(:lookupKey");
                        lookupKeysBuilder.append(i);

                        if (i != nameOrNames.size() - 1) {
                            lookupKeysBuilder.append("),");
                        }
                    }
                    whereClause.append("lower(c.lookup_key) in (");
                    whereClause.append(lookupKeysBuilder);
                    whereClause.append(")))");

                    whereClause.append(" ");
                }
            }
        }
        if (StringUtils.isNotBlank(entitlementGuid)) {
            whereClause.append(" and e.guid = :entitlementGuid ");
        }
        if (StringUtils.isNotBlank(status)) {
            whereClause.append(" and c.state = :status ");
        }
        if (entitlementType != null) {
            // The discriminator column is compared with the enum name bound in addParams.
            whereClause.append(" and e.discriminator = :entitlementType ");
        }
        if (personalBalance != null && operator != null) {
            whereClause.append(" and ma.balance ");
            switch (operator) {
                case EQUALS:
                    whereClause.append(" = :personalBalance");
                    break;
                case GREATER_THAN:
                    whereClause.append(" > :personalBalance");
                    break;
                case LESS_THAN:
                    whereClause.append(" < :personalBalance");
                    break;
                default:
                    throw new IllegalStateException("Unknown operator: " + operator);
            }
        }

        if (debt != null) {
            if (debt) {
                // d.amount is the summed debt per customer. false accepts a customer with no debt
                // rows or a total of exactly zero, and a negative total matches neither branch.
                whereClause.append(" and d.amount > 0");
            } else {
                whereClause.append(" and (d.amount is null or d.amount = 0)");
            }
        }
        return whereClause.toString();
    }

    private void removeSubjectsWithoutAccount(StringBuilder whereClause) {
        // Removes merged rows where both the customer name and the quota subject name are null,
        // which happens when neither side of the full outer join supplies a name.
        whereClause.append(" and (c.name is not null or qs.name is not null) ");
    }

    private String concat(String... args) {
        // For example, concat("'%'", ":name", "'%'") gives '%', the operator, :name, the operator
        // and '%'.
        return Joiner.on(concatOperator).join(args);
    }

    // GUIDs are inlined into SQL, so each one is validated first
    private String validateAndReturnInline(List<String> guids) {
        // Each guid is checked and then wrapped in single quotes, and the results are joined with
        // commas. For example, a1 and b2 become 'a1','b2'. The first guid that fails throws, and
        // nothing is returned.
        StringJoiner joiner = new StringJoiner(",");

        for (int i = 0; i < guids.size(); i++) {
            String guid = guids.get(i);
            validateGuid(guid);

            joiner.add(String.format("'%s'", guid));
        }

        return joiner.toString();
    }

    /**
     * A guid is accepted if it matches Constants.SAFE_FOR_SQL_PATTERN, or failing that, if
     * UUID.fromString parses it. Otherwise the parse error is wrapped in an
     * IllegalArgumentException that names the guid. A null guid makes Pattern.matcher throw a
     * NullPointerException.
     */
    private void validateGuid(String guid) {
        if (!Constants.SAFE_FOR_SQL_PATTERN.matcher(guid).matches()) {
            try {
                UUID.fromString(guid);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("Guid '%s' does not match a pattern safe for SQL.", guid), e);
            }
        }
    }

    /**
     * An inner class holding an SQL expression and its alias. SubjectDao reads its private fields
     * directly when it builds select lists and scalar registrations.
     */
    class SubjectParam {

        private String dbParamPath;
        private String paramName;

        public SubjectParam(String dbParamPath, String paramName) {
            this.dbParamPath = dbParamPath;
            this.paramName = paramName;
        }
    }
}
