package com.bridalio.vault.domain;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * A balance held for a customer: the personal account (real money) or a virtual account of an API user.
 */
@Entity
@Table(name = "MONEY_ACCOUNT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE")
// both account types share CUSTOMER_ID, so loading the virtual accounts of a customer must filter by the type
@DiscriminatorOptions(force = true)
public abstract class MoneyAccount {

    @Id
    @GeneratedValue(generator = "MONEY_ACCOUNT_SEQUENCE")
    @SequenceGenerator(name = "MONEY_ACCOUNT_SEQUENCE", sequenceName = "MONEY_ACCOUNT_SEQUENCE")
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "TYPE", insertable = false, updatable = false)
    private MoneyAccountType type;

    @Column(name = "BALANCE", nullable = false)
    private BigDecimal balance = BigDecimal.ZERO;

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer accountOwner;

    // queried by DefaultMoneyAccountDao and PaymentGatewayDao (account name filters); nothing in the build sets it
    @Column(name = "NAME")
    private String name;

    @Column(name = "DELETED", nullable = false)
    private Long deleted = -1L;

    protected MoneyAccount() {
    }

    protected MoneyAccount(MoneyAccountType type, Customer accountOwner) {
        this.type = type;
        this.accountOwner = accountOwner;
    }

    public void increaseBalance(BigDecimal amount) {
        this.balance = balance.add(amount);
    }

    public void decreaseBalance(BigDecimal amount) {
        this.balance = balance.subtract(amount);
    }

    public Long getId() {
        return id;
    }

    public MoneyAccountType getType() {
        return type;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Customer getAccountOwner() {
        return accountOwner;
    }

    void setAccountOwner(Customer accountOwner) {
        this.accountOwner = accountOwner;
    }
}
