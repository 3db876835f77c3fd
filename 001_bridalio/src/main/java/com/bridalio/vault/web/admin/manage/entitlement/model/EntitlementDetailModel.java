/*
 * Builds the display form of an entitlement and its mappings once, at construction: the target
 * type, the GROUP mapping values as they are, and the USER mapping values resolved through
 * UserManagement. The identity getters still read through to the entitlement.
 */
package com.bridalio.vault.web.admin.manage.entitlement.model;

import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementMappingType;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.service.usermanagement.UserManagement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An entitlement with the groups and users it is mapped to (users shown by username and name).
 */
public class EntitlementDetailModel {

    private final Entitlement entitlement;
    private final EntitlementTargetType targetType;
    private final List<String> groups;
    private final List<String> users;

    public EntitlementDetailModel(final Entitlement entitlement, final List<EntitlementMapping> mappings,
                                  final UserManagement userManagement) {
        this.entitlement = entitlement;
        // Takes the target type of whichever mapping findAny returns, so it reflects only one
        // mapping; with no mappings it is null.
        this.targetType = mappings.stream().map(EntitlementMapping::getTargetType).findAny().orElse(null);
        this.groups = mappings.stream()
                .filter(mapping -> mapping.getType() == EntitlementMappingType.GROUP)
                .map(EntitlementMapping::getValue)
                .collect(Collectors.toList());
        // Calls UserManagement once for each USER mapping; mappings of any other type land in
        // neither list.
        this.users = mappings.stream()
                .filter(mapping -> mapping.getType() == EntitlementMappingType.USER)
                .map(mapping -> {
                    User user = userManagement.getUserById(mapping.getValue());
                    // An unknown id is shown as the raw mapping value. A known user becomes its
                    // lookup key, a space and its display name in parentheses; for example, key
                    // "abc" with display name "Display" gives "abc (Display)".
                    return user == null ? mapping.getValue() : user.getLookupKey() + " (" + user.getDisplayName() + ")";
                })
                .collect(Collectors.toList());
    }

    public String getGuid() {
        return entitlement.getGuid();
    }

    public String getSummary() {
        return entitlement.getSummary();
    }

    public EntitlementType getType() {
        return entitlement.getType();
    }

    public EntitlementTargetType getTargetType() {
        return targetType;
    }

    public List<String> getGroups() {
        return groups;
    }

    public List<String> getUsers() {
        return users;
    }
}
