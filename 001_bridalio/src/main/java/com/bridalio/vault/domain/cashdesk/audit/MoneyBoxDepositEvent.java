/*
 * Records cash an operator put into a desk's money box, with a free-text purpose. Having no
 * customer, it is only a cash desk event; the factory passes the desk, operator, date and amount
 * to the base constructor and then sets the purpose.
 */
package com.bridalio.vault.domain.cashdesk.audit;

import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.joda.time.DateTime;

/**
 * Cash an operator put into the money box of a cash desk, with the purpose given.
 */
@Entity
@DiscriminatorValue("MONEY_BOX_DEPOSIT")
public class MoneyBoxDepositEvent extends CashDeskEvent {

    /**
     * Not checked here; a null or empty purpose is stored as given.
     */
    @Column(name = "PURPOSE")
    private String purpose;

    protected MoneyBoxDepositEvent() {
    }

    private MoneyBoxDepositEvent(CashDesk cashDesk, CashDeskOperator operator, DateTime date, BigDecimal amount) {
        super(CashDeskEventType.MONEY_BOX_DEPOSIT, cashDesk, operator, date, amount);
    }

    public static MoneyBoxDepositEvent of(CashDesk cashDesk, CashDeskOperator operator, DateTime date, BigDecimal amount,
                                          String purpose) {
        MoneyBoxDepositEvent event = new MoneyBoxDepositEvent(cashDesk, operator, date, amount);
        event.purpose = purpose;
        return event;
    }

    public String getPurpose() {
        return purpose;
    }
}
