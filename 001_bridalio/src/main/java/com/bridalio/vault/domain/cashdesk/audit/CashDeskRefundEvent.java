/*
 * Records a refund of a concluded charge made at a cash desk, linking the customer, the concluded
 * transaction, the refund event and the reason. The desk event amount is read from the refund
 * event's balance change and the customer from the concluded transaction, so both objects must be
 * ready before the factory is called.
 */
package com.bridalio.vault.domain.cashdesk.audit;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.TransactionEvent;
import com.bridalio.vault.domain.audit.TransactionRefundEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/**
 * A charge (concluded transaction) refunded at a cash desk; the amount is the refunded amount.
 */
@Entity
@DiscriminatorValue("CASH_DESK_REFUND")
public class CashDeskRefundEvent extends CashDeskEvent {

    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    // the concluded transactions are transaction events
    @ManyToOne
    @JoinColumn(name = "CONCLUDED_TRANSACTION_ID")
    private TransactionEvent concludedTransaction;

    @ManyToOne
    @JoinColumn(name = "REFUND_EVENT_ID")
    private TransactionRefundEvent refundEvent;

    /**
     * Free text from the factory; nothing here checks it.
     */
    @Column(name = "REASON")
    private String reason;

    protected CashDeskRefundEvent() {
    }

    /**
     * Reads the refund's balance change as the amount, so a null refund event throws
     * NullPointerException here.
     */
    private CashDeskRefundEvent(CashDesk cashDesk, CashDeskOperator operator, DateTime date,
                                TransactionRefundEvent refundEvent) {
        super(CashDeskEventType.CASH_DESK_REFUND, cashDesk, operator, date, refundEvent.getBalanceChange());
    }

    public static CashDeskRefundEvent of(CashDesk cashDesk, CashDeskOperator operator,
                                         ConcludedTransaction concludedTransaction, TransactionRefundEvent refundEvent,
                                         DateTime date, String reason) {
        CashDeskRefundEvent event = new CashDeskRefundEvent(cashDesk, operator, date, refundEvent);
        event.customer = concludedTransaction.getCustomer();
        // The cast needs the concluded transaction to be a TransactionEvent, else it throws
        // ClassCastException; it is stored as that type because the association is mapped to the
        // entity class.
        event.concludedTransaction = (TransactionEvent) concludedTransaction;
        event.refundEvent = refundEvent;
        event.reason = reason;
        return event;
    }

    public Customer getCustomer() {
        return customer;
    }

    public ConcludedTransaction getConcludedTransaction() {
        // the association may hold a proxy of TransactionEvent, which does not implement ConcludedTransaction
        return (ConcludedTransaction) Hibernate.unproxy(concludedTransaction);
    }

    public String getReason() {
        return reason;
    }
}
