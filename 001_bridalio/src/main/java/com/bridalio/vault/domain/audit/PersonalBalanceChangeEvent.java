package com.bridalio.vault.domain.audit;

import java.math.BigDecimal;

/**
 * An event that moved money on the customer's personal account.
 */
public interface PersonalBalanceChangeEvent {

    BigDecimal getPersonalAmount();

    String getDescription();
}
