package com.bridalio.vault.service.usermanagement;

import com.bridalio.vault.domain.usermanagement.UserWithGroups;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A user of the internal users table (users, users_roles); its roles are its groups.
 */
public class InternalUser extends UserWithGroups {

    private final long id;

    private final String username;

    private final String name;

    private final List<String> roles;

    public InternalUser(long id, String username, String name, List<String> roles) {
        this.id = id;
        this.username = username;
        this.name = name;
        this.roles = roles;
    }

    @Override
    public String getId() {
        return Long.toString(id);
    }

    @Override
    public String getLookupKey() {
        return username;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getEmail() {
        return null;
    }

    // a role of digits is the cost center (see InternalUserManagement.loadUsersInCostCenter); without one an empty id
    // (not null) keeps the grouping by cost center working
    @Override
    public String getCostCenterId() {
        return roles.stream().filter(NumberUtils::isDigits).findFirst().orElse("");
    }

    @Override
    public String getCostCenterName() {
        return null;
    }

    @Override
    public Collection<String> getGroups() {
        return roles;
    }
}
