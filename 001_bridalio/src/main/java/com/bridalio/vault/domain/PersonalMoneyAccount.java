/*
 * Adds a minimum balance and a payment provider account id to the money account. The spendable
 * amount is the balance above the minimum, and it is never negative.
 */
package com.bridalio.vault.domain;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * The customer's own money. It may be spent down to the minimum balance.
 */
@Entity
@DiscriminatorValue("PERSONAL")
public class PersonalMoneyAccount extends MoneyAccount {

    @Column(name = "MINIMUM_BALANCE")
    private BigDecimal minimumBalance = BigDecimal.ZERO;

    @Column(name = "PAYMENT_PROVIDER_ACCOUNT_ID")
    private String paymentProviderAccountId;

    protected PersonalMoneyAccount() {
    }

    // for MoneyAccountAdministrationService.createPersonalMoneyAccount(customer, paymentProviderAccountId, minimumBalance)
    public PersonalMoneyAccount(Customer accountOwner, String paymentProviderAccountId, BigDecimal minimumBalance) {
        // Stores the PERSONAL type and the owner through MoneyAccount; a null minimumBalance would
        // make getAvailableBalance throw.
        super(MoneyAccountType.PERSONAL, accountOwner);
        this.paymentProviderAccountId = paymentProviderAccountId;
        this.minimumBalance = minimumBalance;
    }

    public BigDecimal getAvailableBalance() {
        // A balance of 30 with a minimum of 10 gives 20, while a balance of 5 with a minimum of 10
        // gives 0, not -5.
        return getBalance().subtract(minimumBalance).max(BigDecimal.ZERO);
    }

    public boolean hasSufficientBalanceForTransaction(BigDecimal amount) {
        // An amount equal to the available balance passes, and compareTo ignores scale, so 20.00
        // covers 20.
        return getAvailableBalance().compareTo(amount) >= 0;
    }

    public BigDecimal getMinimumBalance() {
        return minimumBalance;
    }

    public void setMinimumBalance(BigDecimal minimumBalance) {
        this.minimumBalance = minimumBalance;
    }

    public String getPaymentProviderAccountId() {
        return paymentProviderAccountId;
    }

    public void setPaymentProviderAccountId(String paymentProviderAccountId) {
        this.paymentProviderAccountId = paymentProviderAccountId;
    }
}
