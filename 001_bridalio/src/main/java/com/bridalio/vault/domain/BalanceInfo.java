/*
 * Carries two balances as one value, the personal balance and the available balance. Both are set
 * at construction and never change afterwards, since the fields are final.
 */
package com.bridalio.vault.domain;

import java.math.BigDecimal;

public class BalanceInfo {

    private final BigDecimal personalBalance;

    private final BigDecimal availableBalance;

    public BalanceInfo(BigDecimal personalBalance, BigDecimal availableBalance) {
        this.personalBalance = personalBalance;
        this.availableBalance = availableBalance;
    }

    public BigDecimal getPersonalBalance() {
        return personalBalance;
    }

    public BigDecimal getAvailableBalance() {
        return availableBalance;
    }
}
