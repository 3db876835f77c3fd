/*
 * Holds one row of the open customer's history. Date, balance change and final personal balance
 * come from the event. The type name is translated when asked. The caller works out the
 * description and the debt flag and passes them in.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * A row of the open customer's history: a money event with its text, and whether its transaction left a debt.
 */
public class CustomerHistoryModel {

    private final CustomerMoneyAccountEvent event;
    private final boolean inDebt;
    private final String description;

    public CustomerHistoryModel(final CustomerMoneyAccountEvent event, final boolean inDebt, final String description) {
        this.event = event;
        this.inDebt = inDebt;
        this.description = description;
    }

    public DateTime getDate() {
        return event.getDate();
    }

    public String getTypeName() {
        // The type name is looked up through L10n from the event type's message id on each call,
        // not stored.
        return L10n.tr(event.getType().getMessageId());
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getBalanceChange() {
        return event.getBalanceChange();
    }

    public BigDecimal getFinalPersonalBalance() {
        return event.getFinalPersonalBalance();
    }

    public boolean isInDebt() {
        return inDebt;
    }
}
