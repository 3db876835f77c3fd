package com.bridalio.vault.service.sos;

/**
 * Credentials of a SafeQ authentication request: a card number.
 */
public class CardCredentials
{

    private final String cardNumber;

    public CardCredentials(final String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

}
