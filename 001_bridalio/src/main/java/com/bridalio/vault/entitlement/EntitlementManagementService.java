/*
 * Declares the entitlement operations: reading, searching, counting, creating, editing, deleting
 * and refreshing entitlements, and working out which entitlement mapping applies to a user from
 * their id and group. Create and edit take a whole entitlement definition in one call: summary,
 * target type, group and username mapping values, type, quota GUIDs, initial and minimum balance,
 * and periodic recharge values.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;

public interface EntitlementManagementService {
    Entitlement getEntitlement(String entitlementGuid);

    /**
     * Picks the user's own mapping first, then the group's mapping, then the "*" default. The
     * assignment is stored when it is new or when it points at a different entitlement.
     */
    EntitlementMapping getOrCreateUserEntitlementMapping(String userId, String groupId, Metadata metadata);

    String getUserLookupKey(String userGuid);

    long countOfAssignedUsers(Entitlement entitlement);

    long countOfAssignedGroups(Entitlement entitlement);

    long countAssignedUsers(EntitlementMapping entitlementMapping);

    EntitlementMapping getDefaultEntitlement();

    EntitlementTargetType getTargetTypeForEntitlement(Entitlement entitlement);

    List<EntitlementMapping> findEntitlementMappings(Entitlement entitlement);

    FilterResult<Entitlement> getEntitlements(String summary, EntitlementType entitlementType, String assignedTo,
            EntitlementMappingType mappingType, BaseFilter filter);

    FilterResult<Entitlement> suggestEntitlements(String term, BaseFilter filter);

    /**
     * Assigns the user through the "*" group. A mapping that belongs to the user still takes
     * precedence.
     */
    void setDefaultEntitlement(String userGuid);

    Entitlement createEntitlementWithMappings(String summary, EntitlementTargetType targetType,
            List<String> groupMappingValues, List<String> usernameMappingValues, EntitlementType entitlementType,
            List<String> quotaGuids, BigDecimal initialBalance, BigDecimal minimumBalance, List<Long> periodicRecharges);

    void deleteEntitlement(String entitlementGuid);

    Entitlement editEntitlementMappings(String entitlementGuid, EntitlementTargetType targetType, String summary,
            List<String> groupMappingValues, List<String> usernameMappingValues, EntitlementType entitlementType,
            List<String> quotaGuids, BigDecimal initialBalance, BigDecimal minimumBalance, List<Long> periodicRecharges);

    /**
     * The second argument names who asked for the refresh. It is stored on the progress record
     * that is created before the refresh starts.
     */
    void refreshEntitlement(String entitlementGuid, String progressCreatorGuid);

    void refreshSharedEntitlement(String groupId);
}
