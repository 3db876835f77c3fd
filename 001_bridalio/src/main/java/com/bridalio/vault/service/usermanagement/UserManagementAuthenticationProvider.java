/*
 * Signs users in for Spring Security. It passes the token's name and credentials to UserManagement
 * and turns a failure to reach the user management into an AuthenticationServiceException. An
 * unknown login or password gives a BadCredentialsException. On success it returns an
 * authenticated token whose authorities are the user's groups. setUserManagement must be called
 * before authenticate is used.
 */
package com.bridalio.vault.service.usermanagement;

import com.bridalio.appinfrastructure.security.SimpleUserDetails;
import com.bridalio.vault.domain.usermanagement.UserWithGroups;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Signs users in through the configured {@link UserManagement}; its groups are the user's roles.
 */
public class UserManagementAuthenticationProvider implements AuthenticationProvider {

    private UserManagement userManagement;

    @Override
    public Authentication authenticate(final Authentication authentication) {
        String login = authentication.getName();
        UserWithGroups user;
        try {
            // String.valueOf turns null credentials into the text "null" rather than passing null
            // on.
            user = userManagement.getUserByLoginAndPassword(login, String.valueOf(authentication.getCredentials()));
        } catch (UserManagementCommunicationException e) {
            // Unlike bad credentials, this reports that the service could not be reached, keeping
            // the original exception as the cause.
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        if (user == null) {
            throw new BadCredentialsException("Invalid username or password");
        }
        // Each group name becomes one authority unchanged; a user with no groups gets an empty
        // list.
        List<GrantedAuthority> authorities = user.getGroups().stream()
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());
        SimpleUserDetails details = new SimpleUserDetails(user.getId(), login, user.getDisplayName(), authorities);
        // The three-argument constructor marks the token authenticated. The credentials are null,
        // so the password is not kept in the result.
        return new UsernamePasswordAuthenticationToken(details, null, authorities);
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        // Only username/password tokens and their subclasses are handled; Spring hands other token
        // types to other providers.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * Marks the setter as mandatory in the bean configuration.
     */
    @Required
    public void setUserManagement(final UserManagement userManagement) {
        this.userManagement = userManagement;
    }
}
