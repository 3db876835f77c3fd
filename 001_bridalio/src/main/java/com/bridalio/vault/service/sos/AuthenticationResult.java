package com.bridalio.vault.service.sos;

/**
 * SafeQ's answer to an authentication request: the status and, when accepted, the user's login.
 */
public class AuthenticationResult
{

    private AuthenticationStatus authenticationStatus;

    private String username;

    public AuthenticationStatus getAuthenticationStatus()
    {
        return authenticationStatus;
    }

    public String getUsername()
    {
        return username;
    }

}
