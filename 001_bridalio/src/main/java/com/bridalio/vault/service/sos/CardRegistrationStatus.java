/*
 * The three outcomes of a card registration request.
 */
package com.bridalio.vault.service.sos;

public enum CardRegistrationStatus
{
    ACCEPTED,
    AUTHENTICATION_FAILED,
    DENIED
}
