package com.bridalio.vault.service.sos;

/**
 * A SafeQ card registration: the card and the user's login and password.
 */
public class CardByUsernamePasswordRegistration
{

    private final String cardUin;

    private final String username;

    private final String password;

    public CardByUsernamePasswordRegistration(final String cardUin, final String username, final String password)
    {
        this.cardUin = cardUin;
        this.username = username;
        this.password = password;
    }

}
