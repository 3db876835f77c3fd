package com.bridalio.vault.service.sos;

/**
 * Credentials of a SafeQ authentication request: login and password.
 */
public class UsernamePasswordCredentials
{

    private final String username;

    private final String password;

    public UsernamePasswordCredentials(final String username, final String password)
    {
        this.username = username;
        this.password = password;
    }

}
