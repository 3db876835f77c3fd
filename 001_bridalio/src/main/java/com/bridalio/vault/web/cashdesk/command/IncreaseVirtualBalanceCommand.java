package com.bridalio.vault.web.cashdesk.command;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

/**
 * A change of the open customer's virtual account with a merchant; a MERCHANT cash desk uses its own merchant.
 */
public class IncreaseVirtualBalanceCommand {

    private BigDecimal amount;

    @NotNull
    private Long merchantId;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(final Long merchantId) {
        this.merchantId = merchantId;
    }
}
