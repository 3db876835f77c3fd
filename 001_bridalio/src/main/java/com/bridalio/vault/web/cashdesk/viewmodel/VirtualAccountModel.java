/*
 * Presents a virtual account of the open customer, with the merchant's id and name read from the
 * account's merchant account. The balance is held apart from the account, so a caller can pass one
 * other than the stored balance.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.google.common.base.Function;

import java.math.BigDecimal;

/**
 * A virtual account of the open customer with a merchant.
 */
public class VirtualAccountModel {

    /**
     * Uses the account's own stored balance for both arguments of the constructor.
     */
    public static final Function<VirtualMoneyAccount, VirtualAccountModel> TO_MODEL =
            account -> new VirtualAccountModel(account, account.getBalance());

    private final VirtualMoneyAccount account;
    private final BigDecimal balance;

    public VirtualAccountModel(final VirtualMoneyAccount account, final BigDecimal balance) {
        this.account = account;
        this.balance = balance;
    }

    public Long getMerchantId() {
        return account.getMerchantAccount().getId();
    }

    public String getMerchantName() {
        return account.getMerchantAccount().getName();
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
