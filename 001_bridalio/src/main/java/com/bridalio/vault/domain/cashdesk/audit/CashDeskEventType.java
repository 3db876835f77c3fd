package com.bridalio.vault.domain.cashdesk.audit;

import static com.bridalio.gettext.L10n.messageId;

import com.bridalio.gettext.LocalizedResource;

/**
 * Kinds of cash desk operations; the names are the discriminator values of the CashDeskEvent subclasses.
 */
public enum CashDeskEventType implements LocalizedResource {
    CASH_DESK_DEPOSIT(messageId("Deposit")),
    CASH_DESK_WITHDRAWAL(messageId("Withdrawal")),
    CASH_DESK_REFUND(messageId("Refund")),
    MONEY_BOX_DEPOSIT(messageId("Money box deposit")),
    MONEY_BOX_WITHDRAWAL(messageId("Money box withdrawal"));

    private final String messageId;

    CashDeskEventType(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
