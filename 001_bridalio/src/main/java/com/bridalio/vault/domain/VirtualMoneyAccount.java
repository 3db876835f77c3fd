package com.bridalio.vault.domain;

import com.bridalio.vault.apiuser.ApiUser;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * Money an API user (merchant) put on the customer's account; it can be spent only on that merchant's transactions.
 */
@Entity
@DiscriminatorValue("VIRTUAL")
public class VirtualMoneyAccount extends MoneyAccount {

    @ManyToOne
    @JoinColumn(name = "API_USER_ID")
    private ApiUser merchantAccount;

    protected VirtualMoneyAccount() {
    }

    public VirtualMoneyAccount(Customer accountOwner, ApiUser merchantAccount) {
        super(MoneyAccountType.VIRTUAL, accountOwner);
        this.merchantAccount = merchantAccount;
    }

    public boolean hasSufficientBalanceForTransaction(BigDecimal amount) {
        return getBalance().compareTo(amount) >= 0;
    }

    public ApiUser getMerchantAccount() {
        return merchantAccount;
    }
}
