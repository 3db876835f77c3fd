/*
 * Captures one closure of a cash desk: the desk, the operator who closed it, the covered date
 * range, the desk balance at that point and the events that fell in it. Every value is supplied by
 * the static factory, and the entity computes nothing and has no setters, so a closure does not
 * change once built.
 */
package com.bridalio.vault.domain.cashdesk;

import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A closure of a cash desk: the operations done on it between two dates and the cash desk balance at the end.
 */
@Entity
@Table(name = "CASH_DESK_CLOSURE")
public class CashDeskClosure {

    @Id
    @GeneratedValue(generator = "CASH_DESK_CLOSURE_SEQUENCE")
    @SequenceGenerator(name = "CASH_DESK_CLOSURE_SEQUENCE", sequenceName = "CASH_DESK_CLOSURE_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "CASH_DESK_ID")
    private CashDesk cashDesk;

    @ManyToOne
    @JoinColumn(name = "OPERATOR_ID")
    private CashDeskOperator operator;

    @Column(name = "FROM_DATE")
    private DateTime fromDate;

    @Column(name = "TO_DATE")
    private DateTime toDate;

    @Column(name = "BALANCE")
    private BigDecimal balance;

    /**
     * Uses its own join table, apart from the desk's unclosed events, so the same event rows can
     * be linked here after being unlinked there; they load ordered by id.
     */
    @OneToMany
    @JoinTable(name = "CASH_DESK_CLOSURE_EVENT",
            joinColumns = @JoinColumn(name = "CLOSURE_ID"),
            inverseJoinColumns = @JoinColumn(name = "EVENT_ID"))
    @OrderBy("id")
    private List<CashDeskEvent> events = new ArrayList<>();

    protected CashDeskClosure() {
    }

    /**
     * Stores the given events list itself rather than a copy, so later changes the caller makes to
     * that list also change the closure. The balance is taken as given and not checked against the
     * events.
     */
    public static CashDeskClosure of(CashDesk cashDesk, CashDeskOperator operator, DateTime fromDate, DateTime toDate,
                                     BigDecimal balance, List<CashDeskEvent> events) {
        CashDeskClosure closure = new CashDeskClosure();
        closure.cashDesk = cashDesk;
        closure.operator = operator;
        closure.fromDate = fromDate;
        closure.toDate = toDate;
        closure.balance = balance;
        closure.events = events;
        return closure;
    }

    public Long getId() {
        return id;
    }

    public CashDesk getCashDesk() {
        return cashDesk;
    }

    public CashDeskOperator getOperator() {
        return operator;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public List<CashDeskEvent> getEvents() {
        return events;
    }
}
