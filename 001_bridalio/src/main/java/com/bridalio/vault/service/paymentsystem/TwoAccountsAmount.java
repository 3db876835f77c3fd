package com.bridalio.vault.service.paymentsystem;

import java.math.BigDecimal;

/**
 * An amount split between the customer's virtual account (of one merchant) and the personal account.
 */
class TwoAccountsAmount {

    final BigDecimal virtualAmount;
    final BigDecimal personalAmount;

    private TwoAccountsAmount(BigDecimal virtualAmount, BigDecimal personalAmount) {
        this.virtualAmount = virtualAmount;
        this.personalAmount = personalAmount;
    }

    static TwoAccountsAmount of(BigDecimal virtualAmount, BigDecimal personalAmount) {
        return new TwoAccountsAmount(virtualAmount, personalAmount);
    }
}
