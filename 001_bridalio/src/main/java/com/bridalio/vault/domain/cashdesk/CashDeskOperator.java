/*
 * Represents a person who operates cash desks, linked to an outside user record by an external id
 * and to the desks assigned to them. Operators built by the static factory start ENABLED with no
 * desks assigned, and enable switches a loaded operator back to ENABLED.
 */
package com.bridalio.vault.domain.cashdesk;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A user who operates cash desks; externalId is the id of the user in the user management.
 */
@Entity
@Table(name = "CASH_DESK_OPERATOR")
public class CashDeskOperator {

    @Id
    @GeneratedValue(generator = "CASH_DESK_OPERATOR_SEQUENCE")
    @SequenceGenerator(name = "CASH_DESK_OPERATOR_SEQUENCE", sequenceName = "CASH_DESK_OPERATOR_SEQUENCE")
    private Long id;

    /**
     * Declared unique, so each external user maps to at most one operator.
     */
    @Column(name = "EXTERNAL_ID", unique = true)
    private String externalId;

    @Column(name = "NAME")
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private CashDeskOperatorState state;

    /**
     * The operator side owns the assignment join table, so adding or removing desks in this list
     * is what changes the assignments.
     */
    @ManyToMany
    @JoinTable(name = "CASH_DESK_OPERATOR_ASSIGNMENT",
            joinColumns = @JoinColumn(name = "OPERATOR_ID"),
            inverseJoinColumns = @JoinColumn(name = "CASH_DESK_ID"))
    private List<CashDesk> assignedCashDesks = new ArrayList<>();

    protected CashDeskOperator() {
    }

    public static CashDeskOperator of(String externalId, String name) {
        CashDeskOperator operator = new CashDeskOperator();
        operator.externalId = externalId;
        operator.name = name;
        operator.state = CashDeskOperatorState.ENABLED;
        return operator;
    }

    /**
     * Sets ENABLED whatever the current state; on an already enabled operator it changes nothing.
     */
    public void enable() {
        this.state = CashDeskOperatorState.ENABLED;
    }

    public Long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public CashDeskOperatorState getState() {
        return state;
    }

    public List<CashDesk> getAssignedCashDesks() {
        return assignedCashDesks;
    }
}
