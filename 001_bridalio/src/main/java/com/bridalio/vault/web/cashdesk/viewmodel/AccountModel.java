package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.PersonalMoneyAccount;

import java.math.BigDecimal;

/**
 * The open customer's personal account: its balance and the most that can be paid out of it.
 */
public class AccountModel {

    private final BigDecimal balance;
    private final BigDecimal maximumWithdrawAmount;

    // the balance is the one the payment system reports, not the account's stored one
    public AccountModel(final PersonalMoneyAccount account, final BigDecimal balance, final BigDecimal maximumWithdrawAmount) {
        this.balance = balance;
        this.maximumWithdrawAmount = maximumWithdrawAmount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getMaximumWithdrawAmount() {
        return maximumWithdrawAmount;
    }
}
