/*
 * Declares subject administration: filtering subjects, looking up shared subjects and their
 * entitlement mappings, enabling, disabling and removing prepaid accounts, and writing subjects to
 * a ResponseWriter. The filtering and writing methods share one set of criteria: names,
 * entitlement guid and type, status, an operator paired with a balance, and a debt flag. Lookups
 * that may find nothing return Optional, while the get-style methods return the entity directly.
 */
package com.bridalio.vault.subject;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.web.util.Metadata;
import com.bridalio.vault.web.util.csvresponse.ResponseWriter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public interface SubjectAdministrationService {

    /**
     * Returns Subject read models, while filterSharedSubjects takes the same criteria and returns
     * SharedSubject entities.
     */
    FilterResult<Subject> filter(List<String> nameOrNames, String entitlementGuid, EntitlementType entitlementType, String status, Operator operator, BigDecimal personalBalance, Boolean debt, BaseFilter filter);

    EntitlementMapping getEntitlementMapping(String subjectGuid);

    Optional<EntitlementMapping> findEntitlementMapping(String subjectGuid);

    FilterResult<SharedSubject> filterSharedSubjects(List<String> nameOrNames, String entitlementGuid, EntitlementType entitlementType, String status, Operator operator, BigDecimal personalBalance, Boolean debt, BaseFilter filter);

    Optional<SharedSubject> findSharedSubject(String guid);

    SharedSubject findSharedSubjectByExternalId(String externalId);

    Optional<SharedSubject> findSharedSubject(QuotaSubject quotaSubject);

    void enablePrepaidAccounts(List<String> subjectGuids);

    void disablePrepaidAccounts(List<String> subjectGuids);

    /**
     * Unlike enabling and disabling, removal also takes Metadata alongside the subject guids.
     */
    void removePrepaidAccounts(List<String> subjectGuids, Metadata metadata);

    /**
     * Takes an entitlement target type but no BaseFilter, unlike the two filter methods.
     */
    ResponseWriter writeSubjectsToResponse(ResponseWriter writer, EntitlementTargetType targetType, List<String> nameOrNames, String entitlementGuid, EntitlementType entitlementType, String status, Operator operator, BigDecimal balance, Boolean debt);

    void removeSharedSubjects(List<String> externalIds);

    /**
     * Keyed by groupId, with quotas, initial and minimum balances and periodic recharges supplied
     * together in one call.
     */
    SharedSubject getOrUpdateSharedSubject(String groupId, EntitlementType entitlementType, List<String> quotas, BigDecimal initialBalance, BigDecimal minimumBalance, List<Long> periodicRecharges, Metadata metadata);

    SharedSubject getSharedSubject(String groupId);

    void removeEntitlementMapping(List<String> externalIds);
}
