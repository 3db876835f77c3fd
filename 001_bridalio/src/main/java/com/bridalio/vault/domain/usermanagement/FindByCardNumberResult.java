package com.bridalio.vault.domain.usermanagement;

/**
 * The outcome of looking a user up by a card number: the user, the ways the card can be registered, or a failure.
 */
public class FindByCardNumberResult {

    private final UserWithGroups user;

    private final CardRegistrationMethod[] cardRegistrationMethods;

    private FindByCardNumberResult(UserWithGroups user, CardRegistrationMethod[] cardRegistrationMethods) {
        this.user = user;
        this.cardRegistrationMethods = cardRegistrationMethods;
    }

    public static FindByCardNumberResult forUser(UserWithGroups user) {
        return new FindByCardNumberResult(user, null);
    }

    public static FindByCardNumberResult cardRegistrationRequired(CardRegistrationMethod[] cardRegistrationMethods) {
        return new FindByCardNumberResult(null, cardRegistrationMethods);
    }

    public static FindByCardNumberResult failed() {
        return new FindByCardNumberResult(null, null);
    }
}
