/*
 * Models a cash desk as a persisted entity holding its open, closed or removed state, the operator
 * at it, its cash balance and the events no closure has summed up yet. openFor, close and remove
 * only switch the state and set or clear the operator, and the balance methods change the cash
 * total without checks of their own. canBeOpened ties a merchant desk to its merchant account's
 * state.
 */
package com.bridalio.vault.domain.cashdesk;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserState;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;

import java.math.BigDecimal;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A cash desk: an operator opens it, takes cash for deposits and pays out withdrawals; a closure sums up the
 * operations done since the previous closure (the unclosed events).
 */
@Entity
@Table(name = "CASH_DESK")
public class CashDesk {

    @Id
    @GeneratedValue(generator = "CASH_DESK_SEQUENCE")
    @SequenceGenerator(name = "CASH_DESK_SEQUENCE", sequenceName = "CASH_DESK_SEQUENCE")
    private Long id;

    @Column(name = "NAME")
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "TYPE")
    private CashDeskType type;

    /**
     * New desks start CLOSED until openFor is called.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STATE")
    private CashDeskState state = CashDeskState.CLOSED;

    // the merchant whose virtual accounts a MERCHANT cash desk serves; may be null for a GENERAL one
    @ManyToOne
    @JoinColumn(name = "MERCHANT_ID")
    private ApiUser merchant;

    @Column(name = "BALANCE")
    private BigDecimal balance = BigDecimal.ZERO;

    @ManyToOne
    @JoinColumn(name = "CURRENT_OPERATOR_ID")
    private CashDeskOperator currentOperator;

    /**
     * Kept in a join table rather than on the event row, so an event can leave this list without
     * being deleted.
     */
    @OneToMany
    @JoinTable(name = "CASH_DESK_UNCLOSED_EVENT",
            joinColumns = @JoinColumn(name = "CASH_DESK_ID"),
            inverseJoinColumns = @JoinColumn(name = "EVENT_ID"))
    private List<CashDeskEvent> unclosedEvents = new ArrayList<>();

    protected CashDesk() {
    }

    /**
     * Sets no precondition itself: canBeOpened and the current state are left for the caller to
     * check.
     */
    public void openFor(CashDeskOperator operator) {
        this.state = CashDeskState.OPEN;
        this.currentOperator = operator;
    }

    public void close() {
        this.state = CashDeskState.CLOSED;
        this.currentOperator = null;
    }

    public void remove() {
        this.state = CashDeskState.REMOVED;
        this.currentOperator = null;
    }

    public void increaseBalance(BigDecimal amount) {
        this.balance = balance.add(amount);
    }

    /**
     * No floor is kept here; without a prior hasSufficientBalanceForWithdrawal check the balance
     * can go negative, e.g. 10 minus 15 gives -5.
     */
    public void decreaseBalance(BigDecimal amount) {
        this.balance = balance.subtract(amount);
    }

    /**
     * Equal amounts pass: a balance of 50 allows a withdrawal of 50 but not one of 50.01.
     * compareTo ignores scale, so 50.0 and 50.00 count as equal.
     */
    public boolean hasSufficientBalanceForWithdrawal(BigDecimal amount) {
        return balance.compareTo(amount) >= 0;
    }

    /**
     * A cash desk of a merchant can be operated only while its merchant account is enabled.
     */
    public boolean canBeOpened() {
        // A desk with no merchant can always be opened; otherwise only an ENABLED merchant account
        // allows it.
        return merchant == null || merchant.getState() == ApiUserState.ENABLED;
    }

    /**
     * Removes only the join-table links; no cascade or orphan removal is declared, so the event
     * rows themselves remain.
     */
    public void clearUnclosedEvents() {
        unclosedEvents.clear();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CashDeskType getType() {
        return type;
    }

    public CashDeskState getState() {
        return state;
    }

    public ApiUser getMerchant() {
        return merchant;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public CashDeskOperator getCurrentOperator() {
        return currentOperator;
    }

    public List<CashDeskEvent> getUnclosedEvents() {
        return unclosedEvents;
    }
}
