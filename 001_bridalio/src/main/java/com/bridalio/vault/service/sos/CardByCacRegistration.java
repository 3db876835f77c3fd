package com.bridalio.vault.service.sos;

/**
 * A SafeQ card registration: the card and the user's card activation code (PUK).
 */
public class CardByCacRegistration
{

    private final String cardUin;

    private final String cac;

    public CardByCacRegistration(final String cardUin, final String cac)
    {
        this.cardUin = cardUin;
        this.cac = cac;
    }

}
