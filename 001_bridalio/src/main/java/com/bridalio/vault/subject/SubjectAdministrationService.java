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

    FilterResult<Subject> filter(List<String> entitlementTargetGuids, String name, EntitlementType entitlementType, String entitlementSummary, Operator operator, BigDecimal balance, Boolean enabled, BaseFilter pager);

    EntitlementMapping getEntitlementMapping(String entitlementMappingId);

    Optional<EntitlementMapping> findEntitlementMapping(String entitlementMappingId);

    FilterResult<SharedSubject> filterSharedSubjects(List<String> entitlementTargetGuids, String name, EntitlementType entitlementType, String entitlementSummary, Operator operator, BigDecimal balance, Boolean enabled, BaseFilter pager);

    Optional<SharedSubject> findSharedSubject(String guid);

    SharedSubject findSharedSubjectByExternalId(String externalId);

    Optional<SharedSubject> findSharedSubject(QuotaSubject quotaSubject);

    void enablePrepaidAccounts(List<String> subjectGuids);

    void disablePrepaidAccounts(List<String> subjectGuids);

    void removePrepaidAccounts(List<String> subjectGuids, Metadata metadata);

    ResponseWriter writeSubjectsToResponse(ResponseWriter responseWriter, EntitlementTargetType targetType, List<String> entitlementTargetGuids, String name, EntitlementType entitlementType, String entitlementSummary, Operator operator, BigDecimal balance, Boolean enabled);

    void removeSharedSubjects(List<String> subjectGuids);

    SharedSubject getOrUpdateSharedSubject(String guid, EntitlementType entitlementType, List<String> prepaidAccounts, BigDecimal personalBalance, BigDecimal minimumBalance, List<Long> virtualAccounts, Metadata metadata);

    SharedSubject getSharedSubject(String guid);

    void removeEntitlementMapping(List<String> entitlementMappingGuids);
}
