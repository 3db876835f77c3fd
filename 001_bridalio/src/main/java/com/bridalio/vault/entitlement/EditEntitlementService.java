/*
 * Edits an entitlement by replacing it rather than changing it in place. A new entitlement with a
 * random GUID is built from the requested type, quotas, balances and recharges. The old
 * entitlement's group and user mappings are then handled by value: mappings whose value is still
 * requested are moved to the new entitlement, requested values with no mapping yet are created
 * (except when the default entitlement is edited), and mappings no longer requested have their
 * users moved to the default mapping before they are deleted. When the type, quotas, recharges or
 * minimum balance change, user assignments made through the old mappings are removed. The old
 * entitlement is deleted last, and all steps run in one Spring transaction.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.service.recharge.RechargeService;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.subject.SubjectAdministrationService;
import com.bridalio.vault.util.Validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.bridalio.vault.entitlement.EntitlementMappingType.GROUP;
import static com.bridalio.vault.entitlement.EntitlementMappingType.USER;
import static com.bridalio.vault.entitlement.EntitlementType.PAYMENT;
import static com.bridalio.vault.entitlement.EntitlementType.QUOTA;
import static com.bridalio.vault.exception.ErrorMessageKey.BLANK_ARGUMENT;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_ARGUMENT;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_GROUP_MAPPING_VALUE;
import static com.bridalio.vault.exception.ErrorMessageKey.NULL_ARGUMENT;

@Service
@Transactional
class EditEntitlementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EditEntitlementService.class);

    private final ReadEntitlementService readEntitlementService;
    private final CreateEntitlementService createEntitlementService;
    private final EntitlementDao entitlementDao;
    private final UserManagement userManagement;
    private final RechargeService rechargeService;
    private final QuotaAdministrationService quotaAdministrationService;
    /**
     * Used only when at least one old mapping has the SHARED target type.
     */
    private final SubjectAdministrationService subjectAdministrationService;

    @Autowired
    EditEntitlementService(
            ReadEntitlementService readEntitlementService,
            CreateEntitlementService createEntitlementService,
            EntitlementDao entitlementDao,
            UserManagement userManagement,
            RechargeService rechargeService,
            QuotaAdministrationService quotaAdministrationService,
            SubjectAdministrationService subjectAdministrationService) {
        this.readEntitlementService = readEntitlementService;
        this.createEntitlementService = createEntitlementService;
        this.entitlementDao = entitlementDao;
        this.userManagement = userManagement;
        this.rechargeService = rechargeService;
        this.quotaAdministrationService = quotaAdministrationService;
        this.subjectAdministrationService = subjectAdministrationService;
    }

    /**
     * Returns the new entitlement, whose GUID differs from entitlementGuid because the old one is
     * deleted here. The order of steps matters. Kept mappings are switched first, then new ones
     * are created against the pre-edit mapping list, and dropped mappings are handed to the
     * default. Only after that are the old entitlement and its leftovers removed. The flush pushes
     * the delete out before the summary update.
     */
    Entitlement editEntitlementMappings(
            String entitlementGuid,
            EntitlementTargetType targetType,
            String summary,
            List<String> groupValues,
            List<String> usernames,
            EntitlementType type,
            List<String> quotaGuids,
            BigDecimal initialBalance,
            BigDecimal minimumBalance,
            List<Long> periodicRecharges) {
        LOGGER.debug("Attempting to update entitlement [{}]", entitlementGuid);
        // Usernames become user ids up front, because user mappings are matched by comparing their
        // value against these ids in every later step.
        List<String> userIds = getUserIds(usernames);
        Entitlement oldEntitlement = readEntitlementService.getEntitlement(entitlementGuid);
        // Worked out once, before any mapping changes. It decides whether new mappings are created
        // and whether user assignments are dropped.
        boolean editingDefaultEntitlement = editingDefaultEntitlement(oldEntitlement);
        validateEntitlementUpdate(entitlementGuid, summary, targetType, oldEntitlement, groupValues, userIds);
        // Null group values become an empty list after validation, so the contains checks in the
        // switch, create and unused-mapping steps never meet null.
        groupValues = groupValues == null ? Lists.newArrayList() : groupValues;

        // A single snapshot of the old mappings, taken before anything moves. Later steps keep
        // using it even after some of its mappings point at the new entitlement.
        List<EntitlementMapping> entitlementMappings = entitlementDao.getEntitlementMappings(oldEntitlement);
        List<EntitlementMapping> userEntitlementMappings = entitlementMappings.stream()
                .filter(mapping -> mapping.getType() == USER)
                .collect(Collectors.toList());

        List<EntitlementMapping> groupEntitlementMappings = entitlementMappings.stream()
                .filter(mapping -> mapping.getType() == GROUP)
                .collect(Collectors.toList());
        // A random UUID gives the replacement entitlement its own GUID. Its mappings are attached
        // in the steps below.
        Entitlement newEntitlement = createEntitlementService.createEntitlement(
                UUID.randomUUID().toString(),
                type,
                quotaGuids,
                initialBalance,
                minimumBalance,
                periodicRecharges);
        // Old values come from the old entitlement and new values from the arguments. The helpers
        // at the end print NONE for fields the old type does not have.
        LOGGER.debug("Attempting to edit entitlement " +
                        "[old/new: [guid: {}/{}, summary:{}/{}, targetType:{}, groupMappingValues:{}/{}, userIds:{}/{}, type:{}/{}, " +
                        "quotas:{}/{}, initialBalance:{}/{}, minimumBalance:{}/{}, periodicRecharges:{}/{}",
                entitlementGuid, newEntitlement.getGuid(), oldEntitlement.getSummary(), summary, targetType, getValues(groupEntitlementMappings), groupValues,
                getValues(userEntitlementMappings), userIds,
                oldEntitlement.getType(), type, getQuotaGuids(oldEntitlement), quotaGuids, getInitialBalance(oldEntitlement), initialBalance,
                getMinimumBalance(oldEntitlement), minimumBalance, getRecharges(oldEntitlement), periodicRecharges);

        //First switch existing entitlement mappings to newly created entitlement.
        switchEntitlementMappings(newEntitlement, groupValues, userIds, groupEntitlementMappings, userEntitlementMappings);

        //Second insert new entitlement mappings which were not part of the old entitlement.
        if (!editingDefaultEntitlement) {
            // Skipped for the default entitlement, so an edit of it can keep or drop existing
            // mappings but never add new ones.
            createEntitlementMappings(targetType, userIds, groupValues, userEntitlementMappings, groupEntitlementMappings, newEntitlement);
        }

        //Third switch entitlement to default one for missing entitlement mappings and remove them.
        handleUnusedMappings(userIds, groupValues, entitlementMappings);

        //Fourth remove user entitlements based on mappings if the entitlement type, the quotas (if QuotaEntitlement)
        //or the recharges or minimum balance (if PaymentEntitlement) changed.
        if (!editingDefaultEntitlement && areAccountsEligibleToRecreate(type, quotaGuids, minimumBalance, periodicRecharges, oldEntitlement)) {
            // The full pre-edit list is passed, including mappings just switched to the new
            // entitlement. Every user assigned through any of them therefore loses that
            // assignment. Example: type changes from QUOTA to PAYMENT and groups 1 and 2 are kept.
            // Both mappings now belong to the new entitlement, yet their user assignments are
            // still deleted.
            deleteUserEntitlementMappings(entitlementMappings);
        }

        // Reached only after every old mapping has been switched or deleted. The flush sends this
        // delete to the database before the update below.
        entitlementDao.delete(oldEntitlement);
        entitlementDao.flush();

        // The summary is set only here, so it is written by the update that follows the removal of
        // the old entitlement.
        newEntitlement.setSummary(summary);
        entitlementDao.update(newEntitlement);
        LOGGER.info("Entitlement was edited " +
                        "[old/new: [guid: {}/{}, summary:{}/{}, targetType:{}, groupMappingValues:{}/{}, userIds:{}/{}, type:{}/{}, " +
                        "quotas:{}/{}, initialBalance:{}/{}, minimumBalance:{}/{}, periodicRecharges:{}/{}",
                entitlementGuid, newEntitlement.getGuid(), oldEntitlement.getSummary(), summary, targetType, getValues(groupEntitlementMappings), groupValues,
                getValues(userEntitlementMappings), userIds,
                oldEntitlement.getType(), type, getQuotaGuids(oldEntitlement), quotaGuids, getInitialBalance(oldEntitlement), initialBalance,
                getMinimumBalance(oldEntitlement), minimumBalance, getRecharges(oldEntitlement), periodicRecharges);
        return newEntitlement;
    }

    /**
     * Keeps list order. Used for logging and for the membership checks in
     * createEntitlementMappings.
     */
    private List<String> getValues(List<EntitlementMapping> mappings) {
        return mappings.stream().map(EntitlementMapping::getValue).collect(Collectors.toList());
    }

    /**
     * Compares the old entitlement's GUID with that of the entitlement owning the default mapping.
     */
    private boolean editingDefaultEntitlement(Entitlement oldEntitlement) {
        EntitlementMapping defaultEntitlement = readEntitlementService.getDefaultEntitlement();
        return defaultEntitlement.getEntitlement().getGuid().equals(oldEntitlement.getGuid());
    }

    /**
     * Deletes the user assignments of every given mapping. If any mapping is SHARED, the values of
     * all of them, shared or not, are also passed to the subject service.
     */
    private void deleteUserEntitlementMappings(List<EntitlementMapping> oldEntitlementMappings) {
        entitlementDao.removeUserToEntitlementMappings(oldEntitlementMappings);
        if (isSharedEntitlement(oldEntitlementMappings)) {
            List<String> externalIds = oldEntitlementMappings.stream().map(EntitlementMapping::getValue).collect(Collectors.toList());
            subjectAdministrationService.removeEntitlementMapping(externalIds);
        }
    }

    /**
     * Short-circuits: a type change alone returns true without looking up quotas or recharges.
     */
    private boolean areAccountsEligibleToRecreate(
            EntitlementType type,
            List<String> quotaGuids,
            BigDecimal minimumBalance,
            List<Long> periodicRecharges,
            Entitlement oldEntitlement) {
        return isEntitlementTypeChanged(type, oldEntitlement)
                || isQuotaEntitlementChanged(quotaGuids, oldEntitlement)
                || isPaymentEntitlementChanged(periodicRecharges, minimumBalance, oldEntitlement);
    }

    private boolean isEntitlementTypeChanged(EntitlementType newType, Entitlement oldEntitlement) {
        return newType != oldEntitlement.getType();
    }

    /**
     * The resolved Quota lists are compared with List.equals, which checks element by element in
     * order. An old entitlement that is not a QuotaEntitlement counts as unchanged here.
     */
    private boolean isQuotaEntitlementChanged(List<String> quotaGuids, Entitlement entitlement) {
        if (entitlement instanceof QuotaEntitlement) {
            List<Quota> newQuotas = quotaAdministrationService.findQuotasByGuids(quotaGuids);
            List<Quota> oldQuotas = ((QuotaEntitlement) entitlement).getQuotas();
            return !newQuotas.equals(oldQuotas);
        }
        return false;
    }

    /**
     * Recharge lists are compared the same way. The minimum balance uses compareTo, so 10 and
     * 10.00 count as equal even though BigDecimal.equals would call them different. Any old
     * entitlement that is not a payment entitlement returns false.
     */
    private boolean isPaymentEntitlementChanged(List<Long> recharges, BigDecimal minimumBalance, Entitlement entitlement) {
        boolean isPaymentEntitlement = entitlement instanceof PaymentEntitlement;
        if (isPaymentEntitlement) {
            List<PeriodicRecharge> newRecharges = rechargeService.getPeriodicRecharges(recharges);
            List<PeriodicRecharge> oldRecharges = ((PaymentEntitlement) entitlement).getRecharges();
            return !newRecharges.equals(oldRecharges) || ((PaymentEntitlement) entitlement).getMinimumBalance().compareTo(minimumBalance) != 0;
        }
        return false;
    }

    /**
     * Moves the old mappings whose value is still requested, in one bulk update by id, with group
     * and user ids joined into one list. Example: old user mappings u1 and u2, requested ids u2
     * and u3. Only u2's mapping moves, u3 is created later and u1 is retired. A moved mapping
     * keeps its id, so user assignments pointing at it stay in place.
     */
    private void switchEntitlementMappings(
            Entitlement newEntitlement,
            List<String> groupMappingValues,
            List<String> userIds,
            List<EntitlementMapping> currentGroupEntitlementMappings,
            List<EntitlementMapping> currentUserEntitlementMappings) {
        List<Long> remainingUserMappingIds = currentUserEntitlementMappings.stream()
                .filter(mapping -> userIds.contains(mapping.getValue()))
                .map(EntitlementMapping::getId).collect(Collectors.toList());
        List<Long> remainingGroupMappingIds = currentGroupEntitlementMappings.stream()
                .filter(mapping -> groupMappingValues.contains(mapping.getValue()))
                .map(EntitlementMapping::getId).collect(Collectors.toList());
        entitlementDao.changeEntitlementForMappings(newEntitlement, joinTwoLists(remainingGroupMappingIds, remainingUserMappingIds));
    }

    /**
     * Creates mappings only for requested values that had no old mapping of the same type.
     * Example: old groups 1 and 2, requested 2 and 3, so only group 3 is created. The create call
     * is skipped when both lists come out empty.
     */
    private void createEntitlementMappings(
            EntitlementTargetType targetType,
            List<String> userIds,
            List<String> groupMappingValues,
            List<EntitlementMapping> currentUserEntitlementMappings,
            List<EntitlementMapping> currentGroupEntitlementMappings,
            Entitlement newEntitlement) {
        List<String> oldUserEntitlementMappingValues = getValues(currentUserEntitlementMappings);
        List<String> oldGroupEntitlementMappingValues = getValues(currentGroupEntitlementMappings);
        List<String> newUserIds = userIds.stream()
                .filter(value -> !oldUserEntitlementMappingValues.contains(value))
                .collect(Collectors.toList());
        List<String> newGroupMappings = groupMappingValues.stream()
                .filter(value -> !oldGroupEntitlementMappingValues.contains(value))
                .collect(Collectors.toList());
        if (!newUserIds.isEmpty() || !newGroupMappings.isEmpty()) {
            createEntitlementService.createEntitlementMappings(newEntitlement, targetType, newGroupMappings, newUserIds);
        }
    }

    /**
     * Selects old USER or GROUP mappings whose value is no longer requested for their type.
     * Example: old groups 1 and 2 with group 2 requested selects group 1. With a SHARED mapping
     * present, only the dropped values go to removeSharedSubjects, which may be an empty list.
     */
    private void handleUnusedMappings(List<String> userIds, List<String> groupMappingValues, List<EntitlementMapping> allMappings) {
        List<EntitlementMapping> currentlyNotExistingMappings = allMappings.stream()
                .filter(mapping -> {
                    boolean userNotExists = mapping.getType() == USER && !userIds.contains(mapping.getValue());
                    boolean groupNotExists = mapping.getType() == GROUP && !groupMappingValues.contains(mapping.getValue());
                    return userNotExists || groupNotExists;
                })
                .collect(Collectors.toList());
        if (isSharedEntitlement(allMappings)) {
            subjectAdministrationService.removeSharedSubjects(
                    currentlyNotExistingMappings.stream().map(EntitlementMapping::getValue).collect(Collectors.toList()));
        }
        switchUsersOfRemovedMappingsToDefaultAndThenDeleteThem(currentlyNotExistingMappings);
    }

    /**
     * Users move to the default mapping before the delete, so their assignments point at the
     * default rather than at deleted mappings. The default mapping is fetched even when the list
     * is empty, so a missing '*' group mapping throws either way.
     */
    private void switchUsersOfRemovedMappingsToDefaultAndThenDeleteThem(List<EntitlementMapping> currentlyNotExistingMappings) {
        EntitlementMapping defaultEntitlementMapping = entitlementDao.getDefaultEntitlementMapping();
        entitlementDao.changeUserEntitlementMapping(defaultEntitlementMapping, currentlyNotExistingMappings);
        entitlementDao.deleteEntitlementMappings(
                currentlyNotExistingMappings.stream().map(EntitlementMapping::getId).collect(Collectors.toList()));
    }

    /**
     * True when at least one mapping is SHARED; false for an empty list.
     */
    private boolean isSharedEntitlement(List<EntitlementMapping> mappings) {
        return mappings.stream().anyMatch(mapping -> mapping.getTargetType() == EntitlementTargetType.SHARED);
    }

    private List<String> getUserIds(List<String> lookupKeys) {
        return userManagement.getUsersByLookupKeys(lookupKeys).stream()
                .map(User::getId)
                .collect(Collectors.toList());
    }

    /**
     * Copies the first list, so neither argument is changed. Group ids come first, then user ids.
     */
    private <T> List<T> joinTwoLists(List<T> first, List<T> second) {
        ArrayList<T> joinedValues = Lists.newArrayList(first);
        joinedValues.addAll(second);
        return joinedValues;
    }

    /**
     * The rules are: summary not blank, entitlement found, target type equal to that of its first
     * existing mapping, and at least one non-empty value list. Group values must all parse as
     * longs or be exactly the single wildcard '*'. Example: ['12','7'] and ['*'] pass, but
     * ['*','12'] fails because '*' is neither a number nor alone.
     */
    private void validateEntitlementUpdate(
            String entitlementGuid,
            String summary,
            EntitlementTargetType targetType,
            Entitlement entitlement,
            List<String> groupMappingValues,
            List<String> userMappingValues) {
        Validate.notBlank(summary, BLANK_ARGUMENT, "Summary cannot be blank");
        Validate.notNull(entitlement, "entitlement for guid '%s' not found", entitlementGuid);
        Validate.isTrue(getEntitlementTarget(entitlement) == targetType, INVALID_ARGUMENT, "Cannot change entitlement target type");
        Validate.notNull(targetType, "Target type cannot be null.");
        Validate.isTrue(userMappingValues != null || groupMappingValues != null, NULL_ARGUMENT, "mappingValues cannot be null");
        Validate.isTrue((userMappingValues != null && !userMappingValues.isEmpty())
                        || (groupMappingValues != null && !groupMappingValues.isEmpty()),
                BLANK_ARGUMENT, "mappingValues cannot be empty");

        if (groupMappingValues != null) {
            Validate.isTrue(
                    isListOfLongs(groupMappingValues) || isDefaultGroupMapping(groupMappingValues),
                    INVALID_GROUP_MAPPING_VALUE,
                    "List of groups contains non-digit values.");
        }
    }

    private boolean isDefaultGroupMapping(List<String> groupMappingValues) {
        return groupMappingValues.size() == 1 && groupMappingValues.get(0).equals("*");
    }

    /**
     * Long.valueOf is called only for its exception. An empty list returns true, and values such
     * as '-5' also pass.
     */
    private boolean isListOfLongs(List<String> groupMappingValues) {
        try {
            groupMappingValues.forEach(Long::valueOf);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads the target type of the first mapping returned; the other mappings are not checked.
     */
    private EntitlementTargetType getEntitlementTarget(Entitlement entitlement) {
        return entitlementDao.getEntitlementMappings(entitlement).get(0).getTargetType();
    }

    /**
     * The cast is reached only when getType() reports PAYMENT. Recharge ids are joined with ', '
     * for the log lines.
     */
    private String getRecharges(Entitlement entitlement) {
        if (entitlement.getType() == PAYMENT) {
            return ((PaymentEntitlement) entitlement).getRecharges().stream().map(r -> r.getId().toString()).collect(Collectors.joining(", "));
        }
        return "NONE";
    }

    private String getInitialBalance(Entitlement entitlement) {
        if (entitlement.getType() == PAYMENT) {
            return ((PaymentEntitlement) entitlement).getInitialBalance().toString();
        }
        return "NONE";
    }

    private String getMinimumBalance(Entitlement entitlement) {
        if (entitlement.getType() == PAYMENT) {
            return ((PaymentEntitlement) entitlement).getMinimumBalance().toString();
        }
        return "NONE";
    }

    /**
     * Quota GUIDs are joined with ', '; any type other than QUOTA gives 'NONE'.
     */
    private String getQuotaGuids(Entitlement entitlement) {
        if (entitlement.getType() == QUOTA) {
            return ((QuotaEntitlement) entitlement).getQuotas().stream().map(Quota::getGuid).collect(Collectors.joining(", "));
        }
        return "NONE";
    }
}
