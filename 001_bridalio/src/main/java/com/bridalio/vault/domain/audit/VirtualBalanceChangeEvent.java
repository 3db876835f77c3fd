package com.bridalio.vault.domain.audit;

import java.math.BigDecimal;

/**
 * An event that moved money on one of the customer's virtual accounts.
 */
public interface VirtualBalanceChangeEvent {

    BigDecimal getVirtualAmount();

    BigDecimal getFinalVirtualBalance();
}
