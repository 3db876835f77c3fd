package com.bridalio.vault.service.sos;

public enum AuthenticationStatus
{
    ACCEPTED,
    /** an unknown card that may be registered */
    REQUIRED_CARD_REGISTRATION,
    DENIED
}
