package com.bridalio.vault.service.sos;

/**
 * Credentials of a SafeQ authentication request: a card number and its PIN.
 */
public class CardAndPinCredentials
{

    private final String cardNumber;

    private final String pin;

    public CardAndPinCredentials(final String cardNumber, final String pin)
    {
        this.cardNumber = cardNumber;
        this.pin = pin;
    }

}
