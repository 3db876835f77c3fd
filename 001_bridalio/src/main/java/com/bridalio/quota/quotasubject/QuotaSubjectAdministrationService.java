package com.bridalio.quota.quotasubject;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.entitlement.EntitlementRefreshDelta;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.subject.SharedSubject;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Subjects in REMOVED state are left out of every lookup, so getByGuid, getByGuids and findByGuid
 * treat a removed subject as absent.
 */
public interface QuotaSubjectAdministrationService {

    /**
     * Retrieves quota subject from storage by guid.
     *
     * @param guid quota subject identifier
     * @return quota subject with given guid
     * @throws com.bridalio.quota.shared.exception.EntityNotFoundException if quota subject with given guid does not exist
     */
    QuotaSubject getByGuid(String guid);

    /**
     * Retrieves quota subjects from storage by guids.
     *
     * @param guids quota subject identifiers
     * @return quota subjects with given guids
     */
    List<QuotaSubject> getByGuids(List<String> guids);

    /**
     * Retrieves optional quota subject from storage by guid.
     *
     * @param guid quota subject identifier
     * @return optional quota subject with given guid
     */
    Optional<QuotaSubject> findByGuid(String guid);


    /**
     * Creates and saves a new enabled or disabled quota subject holding the given quotas. guid and
     * name must be non-blank. state must be non-null and must not be REMOVED, or validation fails
     * before anything is saved. A user whose earlier subject was removed goes through this method
     * again during setup.
     */
    QuotaSubject createQuotaSubject(String guid, String name, QuotaSubjectState state, Set<Quota> quotas);

    /**
     * Retrieves filtered result of quota subjects with personal quota state and assigned to a quota by quotaGuid
     *
     * @param quotaGuid unique quota identifier
     * @param filter    filter used for filtering result and ordering
     * @return filter result of quota subjects with personal quota state and assigned where each item satisfy
     * pagination (page number and max items specified by filter)
     * @throws com.bridalio.quota.shared.exception.EntityNotFoundException if quota with given guid does not exist
     */
    FilterResult<QuotaSubject> filterPersonalQuotaSubjects(String quotaGuid, BaseFilter filter);

    /**
     * Retrieves filtered result of shared quota subjects with and assigned to a quota by quotaGuid
     *
     * @param quotaGuid unique quota identifier
     * @param filter    filter used for filtering result and ordering
     * @return filter result of quota subjects with shared quota state and assigned where each item satisfy
     * pagination (page number and max items specified by filter)
     * @throws com.bridalio.quota.shared.exception.EntityNotFoundException if quota with given guid does not exist
     */
    FilterResult<SharedSubject> filterSharedQuotaSubjects(String quotaGuid, BaseFilter filter);

    /**
     * Retrieves remaining quotas of specified quota subject. The returned map contains one quota for a given set of
     * quota identifiers belonging to a quota subject. If a quota subject has more quotas for a single set of quota
     * identifiers, the one with the lowest amount is returned.
     *
     * @param quotaSubjectGuid quota subject id
     * @return {@code Map<Set<QuotaIdentifier>, BigInteger>} all quotas of quota subject with remaining amount
     */
    Map<Set<QuotaIdentifier>, BigInteger> getAvailableQuotas(String quotaSubjectGuid);

    /**
     * This method creates QuotaSubject from passed User if the QuotaSubject does not exist. Otherwise resets quotas
     * of the existing subject.
     *
     * @param user   {@link User} for which QuotaSubject should be created
     * @param quotas {@link List<Quota>} quotas which should be assigned to QuotaSubject
     */
    void setUpSubjectWithQuotas(User user, List<Quota> quotas);

    /**
     * This method creates QuotaSubjects for all Users which does not already exist and resets quotas for existing
     * QuotaSubjects whose quotas differ
     *
     * @param users         {@link List<User>} for which QuotaSubject should be created
     * @param quotas        {@link List<Quota>} which should be assigned to every QuotaSubject
     * @param progressDelta configuration refresh progress
     */
    void setUpSubjectsWithQuotas(List<User> users, List<Quota> quotas, EntitlementRefreshDelta progressDelta);
}
