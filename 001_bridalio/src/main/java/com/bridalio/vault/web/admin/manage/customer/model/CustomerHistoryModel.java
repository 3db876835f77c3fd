package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.service.paymentsystem.CustomerBalanceInfoService;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * A row of a customer's history: a money event with its text, and whether its transaction left a debt.
 */
public class CustomerHistoryModel {

    private final CustomerMoneyAccountEvent event;
    private final boolean inDebt;
    private final String description;

    // the balances shown are those the event recorded; the balance service is not asked again
    public CustomerHistoryModel(final CustomerMoneyAccountEvent event, final boolean inDebt, final String description,
                                final CustomerBalanceInfoService balanceInfoService) {
        this.event = event;
        this.inDebt = inDebt;
        this.description = description;
    }

    public DateTime getDate() {
        return event.getDate();
    }

    public String getTypeName() {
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
