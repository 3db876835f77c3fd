package com.bridalio.vault.service.sos;

/**
 * Credentials of a SafeQ authentication request: a PIN.
 */
public class PinCredentials
{

    private final String pin;

    public PinCredentials(final String pin)
    {
        this.pin = pin;
    }

}
