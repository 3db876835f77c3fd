/*
 * Manages quota subjects, which tie a user id used as guid to a set of quotas, on top of
 * QuotaSubjectDao, and keeps the quota engine's counters in step with quota changes. Lookups
 * ignore subjects in REMOVED state because the DAO queries exclude them. Setup methods create a
 * subject for a user that has none and otherwise replace its quotas, removing engine counters
 * before the change and creating them after. Bulk setup flushes and clears the session every 20
 * items and reports progress through EntitlementRefreshDelta. Remaining amounts come from the
 * engine, taking the smallest when several quotas share identifiers.
 */
package com.bridalio.quota.quotasubject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.shared.Identifier;
import com.bridalio.quota.shared.exception.EntityNotFoundException;
import com.bridalio.quota.shared.exception.ErrorMessageKey;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;
import com.bridalio.quota.util.QuotaUtil;
import com.bridalio.quota.util.Validate;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.engine.quota.QuotaEngineService;
import com.bridalio.vault.entitlement.EntitlementRefreshDelta;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.subject.SharedSubject;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction, joining an existing one when present.
 */
@Transactional
class QuotaSubjectAdministrationServiceImpl implements QuotaSubjectAdministrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuotaSubjectAdministrationServiceImpl.class);

    @Autowired
    private QuotaSubjectDao quotaSubjectDao;

    @Autowired
    private QuotaAdministrationService quotaAdministrationService;

    @Autowired
    private QuotaEngineService quotaEngineService;


    /**
     * noRollbackFor keeps a missing subject from marking the surrounding transaction
     * rollback-only, so callers can catch the exception and continue.
     */
    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public QuotaSubject getByGuid(String guid) {
        Validate.notBlank(guid, "guid cannot be empty");
        QuotaSubject quotaSubject = this.quotaSubjectDao.findByGuid(guid);
        if (quotaSubject == null) {
            throw new EntityNotFoundException("Quota subject not found for guid [%s]",
                    ErrorMessageKey.INVALID_QUOTA_SUBJECT_GUID, guid);
        }

        return quotaSubject;
    }

    @Override
    public List<QuotaSubject> getByGuids(List<String> guids) {
        // Null or empty input returns a new empty list without touching the DAO.
        if (guids == null || guids.isEmpty()) {
            return Lists.newArrayList();
        }
        return this.quotaSubjectDao.findByGuids(guids);
    }

    @Override
    public Optional<QuotaSubject> findByGuid(String guid) {
        if (StringUtils.isBlank(guid)) {
            return Optional.empty();
        }
        return Optional.ofNullable(quotaSubjectDao.findByGuid(guid));
    }

    @Override
    public QuotaSubject createQuotaSubject(String guid, String name, QuotaSubjectState state, Set<Quota> quotas) {
        LOGGER.debug("Attempting to create quotaSubject with [guid:{}, name:{}, state:{}]", guid, name, state);
        this.validateCreateQuotaSubject(name, state);
        Validate.notBlank(guid, "guid cannot be empty");

        QuotaSubject quotaSubject = new QuotaSubject(guid, name, state, quotas);
        this.quotaSubjectDao.save(quotaSubject);

        LOGGER.info("Created quotaSubject with [guid:{}, name:{}, state:{}]", guid, name, state);
        return quotaSubject;
    }

    @Override
    public FilterResult<QuotaSubject> filterPersonalQuotaSubjects(String quotaGuid, BaseFilter filter) {
        // The returned quota is discarded; the call serves as the existence check documented on
        // the interface.
        this.quotaAdministrationService.findQuotaByGuid(quotaGuid);
        return this.quotaSubjectDao.filterPersonalQuotaSubjects(quotaGuid, filter);
    }

    @Override
    public FilterResult<SharedSubject> filterSharedQuotaSubjects(String quotaGuid, BaseFilter filter) {
        this.quotaAdministrationService.findQuotaByGuid(quotaGuid);
        return this.quotaSubjectDao.filterSharedQuotaSubjects(quotaGuid, filter);
    }

    @Override
    public void setUpSubjectWithQuotas(User user, List<Quota> quotas) {
        // The user's id is the subject guid for both the lookup and the creation below.
        QuotaSubject quotaSubject = this.quotaSubjectDao.findByGuid(user.getId());
        if (quotaSubject == null) {
            // Example: display name "Sales" and lookup key "s01" give the name "Sales (s01)".
            String name = String.format("%s (%s)", user.getDisplayName(), user.getLookupKey());
            createQuotaSubject(user.getId(), name, QuotaSubjectState.ENABLED, Sets.newHashSet(quotas));
        } else {
            // Counters for the old quotas are removed before the new quotas are added, and
            // counters are then created for the new set, so the engine's counters follow the
            // replacement set.
            quotaSubject.removeAllQuotas();
            this.quotaEngineService.removeAllQuotaSubjectCounters(quotaSubject);

            quotaSubject.addQuotas(quotas);
            this.quotaEngineService.createQuotaSubjectCounters(quotaSubject);

            this.quotaSubjectDao.update(quotaSubject);
        }
    }

    @Override
    public void setUpSubjectsWithQuotas(List<User> users, List<Quota> quotas, EntitlementRefreshDelta progressDelta) {
        List<String> userIds = users.stream().map(User::getId).collect(Collectors.toList());
        List<QuotaSubject> existingQuotaSubjects = this.quotaSubjectDao.findByGuids(userIds);
        // Guids of existing, non-REMOVED subjects decide which users count as new.
        List<String> quotaSubjectsGuids = existingQuotaSubjects.stream().map(QuotaSubject::getGuid).collect(Collectors.toList());

        // create new quota subjects
        List<User> newUsers = users.stream()
                .filter(user -> !quotaSubjectsGuids.contains(user.getId()))
                .collect(Collectors.toList());
        createQuotaSubjects(newUsers, quotas, progressDelta);

        // reset existing quota subjects whose quotas differ from the given ones
        List<QuotaSubject> quotaSubjectsToReSet = existingQuotaSubjects.stream()
                .filter(quotaSubject ->
                        !quotaSubject.getQuotas().containsAll(quotas) || !quotas.containsAll(quotaSubject.getQuotas()))
                .collect(Collectors.toList());

        // Subjects whose quotas already match need no work and are counted as processed in one
        // step; 10 existing subjects with 3 differing give doneCount 7. The match test is a
        // two-way containsAll, so order and duplicates are ignored: [B, A, A] matches a subject
        // holding {A, B}.
        int doneCount = existingQuotaSubjects.size() - quotaSubjectsToReSet.size();
        progressDelta.incrementProcessedWithTerminatedCheck(doneCount);

        // Counters for all subjects being reset are removed in one call before their quotas change
        // and recreated in one call after the loop.
        this.quotaEngineService.removeAllQuotaSubjectsCounters(quotaSubjectsToReSet);

        int count = 0;
        for (QuotaSubject quotaSubject : quotaSubjectsToReSet) {
            // count++ % 20 is 0 on iterations 0, 20, 40 and so on, so pending changes are flushed
            // and the session cleared before the first subject and then after every 20, bounding
            // how many entities the session holds.
            if (count++ % 20 == 0) {
                this.quotaSubjectDao.flush();
                this.quotaSubjectDao.clear();
            }

            quotaSubject.removeAllQuotas();
            quotaSubject.addQuotas(quotas);
            this.quotaSubjectDao.update(quotaSubject);

            progressDelta.incrementProcessedWithTerminatedCheck();
        }
        this.quotaEngineService.createQuotaSubjectsCounters(quotaSubjectsToReSet);
    }

    @Override
    public Map<Set<QuotaIdentifier>, BigInteger> getAvailableQuotas(String quotaSubjectGuid) {
        Set<Set<QuotaIdentifier>> identifiersSet = new HashSet<>();
        Map<Set<QuotaIdentifier>, BigInteger> availableMap = new HashMap<>();

        // getByGuid throws EntityNotFoundException for an unknown or REMOVED guid, so such a guid
        // never yields an empty map.
        QuotaSubject quotaSubject = this.getByGuid(quotaSubjectGuid);

        // gather set of identifiers from all quotas of quota subject
        for (Quota quota : quotaSubject.getQuotas()) {
            Set<QuotaIdentifier> identifiers = quota.getIdentifiers();
            // The HashSet of sets drops duplicates, so quotas with equal identifier sets produce
            // one map entry.
            identifiersSet.add(identifiers);
        }

        // for every set of identifiers obtain remaining quota
        for (Set<QuotaIdentifier> identifiers : identifiersSet) {
            BigInteger remainingQuota = this.getRemainingQuota(quotaSubject, identifiers);
            availableMap.put(identifiers, remainingQuota);
        }

        return availableMap;
    }

    /**
     * Same batching as the reset loop: flush and clear before the first user and after every 20.
     */
    private void createQuotaSubjects(List<User> users, List<Quota> quotas, EntitlementRefreshDelta progressDelta) {
        int count = 0;
        for (User user : users) {
            if (count++ % 20 == 0) {
                this.quotaSubjectDao.flush();
                this.quotaSubjectDao.clear();
            }

            // Example: a blank display name with lookup key "k1" gives "no name (k1)".
            String displayName = String.format("%s (%s)", StringUtils.defaultIfBlank(user.getDisplayName(), "no name"),
                    user.getLookupKey());

            createQuotaSubject(user.getId(), displayName, QuotaSubjectState.ENABLED, Sets.newHashSet(quotas));
            progressDelta.incrementProcessedWithTerminatedCheck();
        }
    }

    /**
     * Takes the minimum remaining amount across the subject's quotas that QuotaUtil matches to the
     * identifiers, or null when none match. Example: matches with 5 and 3 remaining give 3.
     */
    private BigInteger getRemainingQuota(QuotaSubject quotaSubject, Set<? extends Identifier> identifiers) {
        Set<Quota> matching = QuotaUtil.findMatching(quotaSubject, identifiers);
        Stream<BigInteger> availableQuotaAmounts = matching.stream()
                .map(quota -> this.quotaEngineService.getRemainingQuota(quotaSubject, quota.getGuid()));
        Optional<BigInteger> minimumAmount = availableQuotaAmounts.min(Comparator.naturalOrder());
        return minimumAmount.orElse(null);
    }

    private void validateCreateQuotaSubject(String name, QuotaSubjectState state) {
        Validate.notBlank(name, "Name cannot be empty");
        Validate.notNull(state, "State cannot be empty");
        Validate.isTrue(state != QuotaSubjectState.REMOVED, ErrorMessageKey.INVALID_STATE,
                "Quota subject cannot be created in REMOVED state.");
    }
}
