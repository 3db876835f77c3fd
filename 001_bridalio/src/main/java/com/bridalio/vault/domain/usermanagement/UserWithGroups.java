package com.bridalio.vault.domain.usermanagement;

import java.util.Collection;

/**
 * A user together with the groups (roles) it belongs to.
 */
public abstract class UserWithGroups extends User {

    public abstract Collection<String> getGroups();
}
