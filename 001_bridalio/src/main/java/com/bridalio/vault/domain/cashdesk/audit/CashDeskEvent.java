/*
 * Base for every persisted cash desk operation, holding the desk, the operator, the amount and the
 * kind, while the date is kept by the inherited audit event. Subclasses pass their kind to the
 * protected constructor and add their own fields.
 */
package com.bridalio.vault.domain.cashdesk.audit;

import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * An operation an operator did on a cash desk. It stays among the cash desk's unclosed events until the next closure.
 */
@Entity
public abstract class CashDeskEvent extends AuditEvent {

    @ManyToOne
    @JoinColumn(name = "CASH_DESK_ID")
    private CashDesk cashDesk;

    @ManyToOne
    @JoinColumn(name = "OPERATOR_ID")
    private CashDeskOperator operator;

    @Column(name = "AMOUNT")
    private BigDecimal amount;

    // read from the discriminator column, which holds the CashDeskEventType names
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CashDeskEventType cashDeskEventType;

    protected CashDeskEvent() {
    }

    /**
     * Sets the kind in memory for new instances; the column is not insertable, so the stored value
     * comes from each subclass's DiscriminatorValue, and both must use the same name.
     */
    protected CashDeskEvent(CashDeskEventType cashDeskEventType, CashDesk cashDesk, CashDeskOperator operator,
                            DateTime date, BigDecimal amount) {
        this.cashDeskEventType = cashDeskEventType;
        this.cashDesk = cashDesk;
        this.operator = operator;
        this.amount = amount;
        // The date is stored by the inherited audit event, not by this class.
        setDate(date);
    }

    public CashDesk getCashDesk() {
        return cashDesk;
    }

    public CashDeskOperator getOperator() {
        return operator;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public CashDeskEventType getCashDeskEventType() {
        return cashDeskEventType;
    }
}
