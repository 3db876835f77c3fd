/*
 * Entitlement kind PAYMENT with an initial balance, a minimum balance and a list of periodic
 * recharges, all set by of() on a new instance.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.vault.domain.recharge.PeriodicRecharge;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Entitlement to pay from a prepaid account with the given initial and minimum balance and periodic recharges.
 */
@Entity
@DiscriminatorValue("PAYMENT")
public class PaymentEntitlement extends Entitlement {

    /**
     * Both balance columns live in the shared ENTITLEMENT table, so rows of the other kinds leave
     * them empty.
     */
    @Column(name = "INITIAL_BALANCE")
    private BigDecimal initialBalance;

    @Column(name = "MINIMUM_BALANCE")
    private BigDecimal minimumBalance;

    /**
     * Linked through the ENTITLEMENT_RECHARGES join table, so one recharge may belong to several
     * entitlements. The list starts empty so that of() can add to it.
     */
    @ManyToMany
    @JoinTable(name = "ENTITLEMENT_RECHARGES",
            joinColumns = @JoinColumn(name = "ENTITLEMENT_ID"),
            inverseJoinColumns = @JoinColumn(name = "PERIODIC_RECHARGE_ID"))
    private List<PeriodicRecharge> recharges = new ArrayList<>();

    protected PaymentEntitlement() {
    }

    private PaymentEntitlement(String summary) {
        super(EntitlementType.PAYMENT, summary);
    }

    public static PaymentEntitlement of(String summary, BigDecimal initialBalance, BigDecimal minimumBalance,
                                        List<PeriodicRecharge> recharges) {
        PaymentEntitlement entitlement = new PaymentEntitlement(summary);
        entitlement.initialBalance = initialBalance;
        entitlement.minimumBalance = minimumBalance;
        // Copies the elements into this entity's own list; a null list fails here.
        entitlement.recharges.addAll(recharges);
        return entitlement;
    }

    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public BigDecimal getMinimumBalance() {
        return minimumBalance;
    }

    /**
     * Returns the live mapped list, so changes to it change the stored links.
     */
    public List<PeriodicRecharge> getRecharges() {
        return recharges;
    }
}
