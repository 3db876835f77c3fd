package com.bridalio.vault.web.cashdesk.command;

import java.math.BigDecimal;

/**
 * A deposit to the open customer's personal account; the service refuses a missing or non-positive amount.
 */
public class DepositMoneyCommand {

    private BigDecimal amount;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }
}
