/*
 * A JPA entity in the VOUCHER table. Its id comes from VOUCHER_SEQUENCE and its code is unique. A
 * new voucher starts in state NEW, and redeem moves it to REDEEMED. There is no public constructor
 * or setter for the code, amount or expiration date, so those values come only from the database.
 */
package com.bridalio.vault.voucher;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A voucher with a code; redeeming it deposits its amount to a customer's personal account.
 */
@Entity
@Table(name = "VOUCHER")
public class Voucher {

    @Id
    @GeneratedValue(generator = "VOUCHER_SEQUENCE")
    @SequenceGenerator(name = "VOUCHER_SEQUENCE", sequenceName = "VOUCHER_SEQUENCE")
    private Long id;

    @Column(name = "CODE", unique = true)
    private String code;

    @Column(name = "AMOUNT")
    private BigDecimal amount;

    /**
     * The state is stored by its enum name, so renaming a VoucherState constant breaks the
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private VoucherState state = VoucherState.NEW;

    // null: the voucher does not expire
    @Column(name = "EXPIRATION_DATE")
    private DateTime expirationDate;

    /**
     * The protected no-argument constructor is the one JPA uses to create instances.
     */
    protected Voucher() {
    }

    /**
     * Only the state changes; the method checks neither the current state nor the expiration date.
     */
    public void redeem() {
        this.state = VoucherState.REDEEMED;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public VoucherState getState() {
        return state;
    }

    public DateTime getExpirationDate() {
        return expirationDate;
    }
}
