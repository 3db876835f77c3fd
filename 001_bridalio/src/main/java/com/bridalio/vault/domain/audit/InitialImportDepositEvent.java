/*
 * Records a positive personal balance brought in by an initial import. It extends AuditEvent
 * directly rather than TransactionEvent, so it keeps its own customer and description and has no
 * merchant or transaction id. The factory writes the same amount into the personal amount, the
 * balance change and the final personal balance. The event therefore opens the customer's personal
 * history at that balance.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * The positive personal balance of a customer imported from a CSV file.
 */
@Entity
@DiscriminatorValue("INITIAL_IMPORT_DEPOSIT")
public class InitialImportDepositEvent extends AuditEvent implements CustomerMoneyAccountEvent, PersonalBalanceChangeEvent {

    /**
     * Maps the CUSTOMER_ID column that TransactionEvent also uses in the shared table, so queries
     * by customer find this row too.
     */
    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.INITIAL_IMPORT_DEPOSIT;

    public static InitialImportDepositEvent of(Customer customer, BigDecimal amount, String description, DateTime date) {
        InitialImportDepositEvent event = new InitialImportDepositEvent();
        event.customer = customer;
        event.description = description;
        event.personalAmount = amount;
        // A deposit is an inflow: importing 120 gives a balance change of +120.
        event.balanceChange = amount;
        // the imported customer's personal account starts with the imported amount
        event.finalPersonalBalance = amount;
        // The caller supplies the date, so the event can carry the import's own time instead of
        // the moment the object was built.
        event.setDate(date);
        return event;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return personalAmount;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
