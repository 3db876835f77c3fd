/*
 * Builds and persists an entitlement of one of four kinds, then ties it to groups or users through
 * mapping rows. createEntitlementWithMappings runs two steps in order. First, createEntitlement
 * validates the input, resolves quota GUIDs or periodic recharge ids through EntitlementDao
 * (failing if any of them is not found), and saves and flushes the entitlement. Second, user
 * lookup keys become user ids through UserManagement, and the mappings are validated and saved one
 * at a time. Both steps run in the transaction set up by the class-level @Transactional.
 */
package com.bridalio.vault.entitlement;

import static com.bridalio.vault.entitlement.EntitlementMappingType.GROUP;
import static com.bridalio.vault.entitlement.EntitlementMappingType.USER;
import static com.bridalio.vault.entitlement.EntitlementTargetType.PERSONAL;
import static com.bridalio.vault.entitlement.EntitlementTargetType.SHARED;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_ARGUMENT;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_GROUP_MAPPING_VALUE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_QUOTA_GUIDS;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_RECHARGE_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.NULL_ARGUMENT;
import static com.bridalio.vault.util.Validate.isTrue;
import static com.bridalio.vault.util.Validate.notEmpty;
import static com.bridalio.vault.util.Validate.notNull;

import com.google.common.collect.Lists;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.service.usermanagement.UserManagement;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class CreateEntitlementService {

    public static final Logger LOGGER = LoggerFactory.getLogger(CreateEntitlementService.class);

    private final EntitlementDao entitlementDao;
    private final UserManagement userManagement;

    @Autowired
    CreateEntitlementService(final EntitlementDao entitlementDao, final UserManagement userManagement) {
        this.entitlementDao = entitlementDao;
        this.userManagement = userManagement;
    }

    /**
     * Mapping validation runs only after the entitlement has been saved and flushed. Bad mapping
     * input therefore fails after the entitlement insert has already been sent to the database.
     */
    Entitlement createEntitlementWithMappings(final String summary, final EntitlementTargetType targetType, final List<String> groupMappingValues,
            final List<String> userLookupKeys, final EntitlementType type, final List<String> quotas,
            final BigDecimal initialBalance, final BigDecimal minimumBalance, final List<Long> periodicRecharges) {
        LOGGER.debug("Attempting to create entitlement with mappings: [summary:{}, targetType:{}, groupMappingValues:{}, userLookupKeys:{}, "
                + "type:{}, quotas:{}, initialBalance:{}, minimumBalance:{}, periodicRecharges:{}", summary, targetType, groupMappingValues,
                userLookupKeys, type, quotas, initialBalance, minimumBalance, periodicRecharges);

        // The entitlement must exist before any mapping is built, because each mapping holds a
        // reference to it.
        final Entitlement entitlement = createEntitlement(summary, type, quotas, initialBalance, minimumBalance, periodicRecharges);
        // User lookup keys are turned into ids before the mappings are validated, so validation
        // sees resolved ids rather than the keys passed in.
        createEntitlementMappings(targetType, groupMappingValues, getUserIds(userLookupKeys), entitlement);

        LOGGER.info("Entitlement with mappings was created: [entitlementGuid:{}, summary:{}, targetType:{}, groupMappingValues:{}, "
                + "userLookupKeys:{}, type:{}, quotas:{}, initialBalance:{}, minimumBalance:{}, periodicRecharges:{}", entitlement.getGuid(), summary,
                targetType, groupMappingValues, userLookupKeys, type, quotas, initialBalance, minimumBalance, periodicRecharges);

        return entitlement;
    }

    Entitlement createEntitlement(final String summary, final EntitlementType entitlementType, final List<String> quotaGuids,
            final BigDecimal initialBalance, final BigDecimal minimumBalance, final List<Long> periodicRecharges) {
        LOGGER.debug("Attempting to create just entitlement: [summary:{}, initialBalance:{}, minimumBalance:{}, periodicRecharges:{}",
                summary, initialBalance, minimumBalance, periodicRecharges);
        // A null type is rejected here, before the switch below, which would otherwise throw on
        // null.
        validateEntitlement(summary, quotaGuids, initialBalance, minimumBalance, entitlementType);

        final Entitlement entitlement;
        // Any type other than the three named cases gets a NoneEntitlement. Inputs that belong to
        // other kinds, such as quotas for a PAYMENT entitlement, are ignored.
        switch (entitlementType) {
            case PAYMENT:
                // A null recharge id list becomes an empty list, so a payment entitlement can be
                // created with no recharges.
                entitlement = PaymentEntitlement.of(summary, initialBalance, minimumBalance, getPeriodicRecharges(periodicRecharges));
                break;
            case QUOTA:
                entitlement = QuotaEntitlement.of(summary, getQuotas(quotaGuids));
                break;
            case UNLIMITED:
                entitlement = UnlimitedEntitlement.of(summary);
                break;
            default:
                entitlement = NoneEntitlement.of(summary);
        }

        entitlementDao.save(entitlement);
        // Flushing sends the insert now, so database errors surface in this call rather than at
        // commit.
        entitlementDao.flush();

        LOGGER.info("Entitlement was created: [entitlementGuid:{}, summary:{}, initialBalance:{}, minimumBalance:{}, periodicRecharges:{}",
                entitlement.getGuid(), summary, initialBalance, minimumBalance, periodicRecharges);
        return entitlement;
    }

    /**
     * Takes user ids that are already resolved, not lookup keys, and only reorders the arguments
     * for the private overload.
     */
    void createEntitlementMappings(final Entitlement entitlement, final EntitlementTargetType targetType, final List<String> groupValues,
            final List<String> userIds) {
        createEntitlementMappings(targetType, groupValues, userIds, entitlement);
    }

    private void createEntitlementMappings(final EntitlementTargetType targetType, final List<String> groupValues, final List<String> userIds,
            final Entitlement entitlement) {
        LOGGER.debug("Attempting to create entitlement mappings: [entitlement:{}, targetType:{}, groupValues:{}, userIds:{}", entitlement.getGuid(),
                targetType, groupValues, userIds);
        validateEntitlementMapping(targetType, groupValues, userIds);

        // A null target was rejected by the validation above. Any other target, such as SHARED,
        // takes the shared path, which ignores userIds.
        if (targetType == EntitlementTargetType.PERSONAL) {
            createPersonalEntitlementMappings(groupValues, userIds, entitlement);
        } else {
            createSharedEntitlementMappings(groupValues, entitlement);
        }
        LOGGER.info("Entitlement mappings were created: [entitlement:{}, targetType:{}, groupValues:{}, userIds:{}", entitlement.getGuid(), targetType,
                groupValues, userIds);
    }

    /**
     * Blank or whitespace values are skipped. For example, ["5", " ", "7"] saves two mappings. The
     * returned list is never used by callers in this class.
     */
    private List<EntitlementMapping> createEntitlementMappings(final EntitlementTargetType targetType, final EntitlementMappingType type,
            final List<String> values, final Entitlement entitlement) {
        final List<EntitlementMapping> mappings = Lists.newArrayList();

        // either the group or the user values may be missing
        if (values == null) {
            return mappings;
        }

        values.stream()
                .filter(StringUtils::isNotBlank)
                .forEach(value -> {
                    EntitlementMapping mapping = createEntitlementMapping(targetType, type, value, entitlement);
                    mappings.add(mapping);
                });

        return mappings;
    }

    private void createPersonalEntitlementMappings(final List<String> groupMappingValues, final List<String> userIds, final Entitlement entitlement) {
        createEntitlementMappings(PERSONAL, GROUP, groupMappingValues, entitlement);
        createEntitlementMappings(PERSONAL, USER, userIds, entitlement);
    }

    private EntitlementMapping createEntitlementMapping(final EntitlementTargetType targetType, final EntitlementMappingType type, final String value,
            final Entitlement entitlement) {
        EntitlementMapping entitlementMapping = EntitlementMapping.of(targetType, type, value, entitlement);
        entitlementDao.save(entitlementMapping);
        // The flush comes before the clear so that the mapping just saved is written first.
        entitlementDao.flush();
        entitlementDao.clear();
        return entitlementMapping;
    }

    private void createSharedEntitlementMappings(final List<String> groupMappingValues, final Entitlement entitlement) {
        createEntitlementMappings(SHARED, GROUP, groupMappingValues, entitlement);
        // This flush adds nothing after an empty or null group list, since no mapping was saved.
        entitlementDao.flush();
    }

    private List<PeriodicRecharge> getPeriodicRecharges(final List<Long> periodicRechargeIds) {
        // A null id list means no recharges, rather than being treated as an error.
        if (periodicRechargeIds == null) {
            return Lists.newArrayList();
        }

        List<PeriodicRecharge> recharges = entitlementDao.getPeriodicRecharges(periodicRechargeIds);

        // Only the counts are compared, so the check relies on the lookup returning one entry per
        // requested id. For example, ids [1, 2, 3] matching only two recharges throw
        // EntityNotFoundException.
        if (periodicRechargeIds.size() != recharges.size()) {
            throw new EntityNotFoundException("Some of periodic recharge ids '%s' does not match any periodic recharge.", INVALID_RECHARGE_ID,
                    periodicRechargeIds);
        }

        return recharges;
    }

    private List<Quota> getQuotas(final List<String> quotaGuids) {
        // This repeats the QUOTA check in validateEntitlement for anyone who calls it directly.
        // The count comparison below works the same way as for recharges.
        notEmpty(quotaGuids, "Quota guids cannot be empty.");

        List<Quota> quotas = entitlementDao.getQuotas(quotaGuids);

        if (quotaGuids.size() != quotas.size()) {
            throw new EntityNotFoundException("Some of quota guids %s does not match any quota.", INVALID_QUOTA_GUIDS, quotaGuids);
        }

        return quotas;
    }

    private void validateEntitlement(final String summary, final List<String> quotas, final BigDecimal initialBalance, final BigDecimal minimumBalance,
            final EntitlementType type) {
        // Summary must contain a non-whitespace character, and type must be non-null. Only QUOTA
        // and PAYMENT add further rules.
        isTrue(StringUtils.isNotBlank(summary), ErrorMessageKey.BLANK_ARGUMENT, "summary cannot be blank");
        notNull(type, ErrorMessageKey.NULL_ARGUMENT, "summary cannot be blank");

        if (type == EntitlementType.QUOTA) {
            isTrue(quotas != null && !quotas.isEmpty(), INVALID_ARGUMENT, "Quotas cannot be empty.");
        }

        // Both balances must be present for PAYMENT. No relation between their values is checked
        // here.
        if (type == EntitlementType.PAYMENT) {
            notNull(initialBalance, NULL_ARGUMENT, "Initial balance cannot be null.");
            notNull(minimumBalance, NULL_ARGUMENT, "Minimum balance cannot be null.");
        }
    }

    private void validateEntitlementMapping(EntitlementTargetType targetType, List<String> groupMappingValues, List<String> userMappingValues) {
        notNull(targetType, "Target type cannot be null.");
        // Between them, the two lists must be non-null and at least one must be non-empty. For
        // example, null groups with ["u1"] users passes, while two empty lists fail.
        isTrue((userMappingValues != null) || (groupMappingValues != null), ErrorMessageKey.NULL_ARGUMENT, "mappingValues cannot be null");
        isTrue(((userMappingValues != null && !userMappingValues.isEmpty())
                || (groupMappingValues != null && !groupMappingValues.isEmpty())), ErrorMessageKey.BLANK_ARGUMENT, "mappingValues cannot be empty");

        // Group values must all parse as longs or be exactly ["*"]. ["12", "34"] and ["*"] pass,
        // and ["*", "12"] fails. An empty group list passes because nothing fails to parse. A
        // blank group entry fails here, while blank user entries pass and are skipped later.
        if (groupMappingValues != null) {
            isTrue(isListOfLongs(groupMappingValues) || isDefaultGroupMapping(groupMappingValues), INVALID_GROUP_MAPPING_VALUE,
                    "List of groups contains non-digit values.");
        }
    }

    private boolean isDefaultGroupMapping(final List<String> groupMappingValues) {
        return groupMappingValues.size() == 1 && groupMappingValues.get(0).equals("*");
    }

    private boolean isListOfLongs(final List<String> groupMappingValues) {
        try {
            // Parsed values are discarded; only the exception matters. The first unparsable entry
            // stops the loop, including a null entry, since parsing null throws
            // NumberFormatException. Signed values such as "-5" count as valid.
            groupMappingValues.forEach(Long::valueOf);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private List<String> getUserIds(final List<String> lookupKeys) {
        // Ids come out in the order UserManagement returns the users.
        return userManagement.getUsersByLookupKeys(lookupKeys).stream()
                .map(User::getId)
                .collect(Collectors.toList());
    }
}
