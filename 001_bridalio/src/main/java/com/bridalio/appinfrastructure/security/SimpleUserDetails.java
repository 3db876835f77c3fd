package com.bridalio.appinfrastructure.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The signed-in user: the id and display name from the user management beside the login and roles.
 */
public class SimpleUserDetails extends User {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public SimpleUserDetails(final String id, final String username, final String name,
                             final Collection<? extends GrantedAuthority> authorities) {
        super(username, "", authorities);
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
