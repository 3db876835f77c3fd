/*
 * Lists the sources an incident can be attributed to. Each constant holds a localization message
 * ID, which it hands out through getMessageId.
 */
package com.bridalio.vault.incident;

import com.bridalio.gettext.L10n;
import com.bridalio.gettext.LocalizedResource;

public enum IncidentSource implements LocalizedResource {

    /**
     * Unlike the other constants, this message ID carries a braced placeholder inside its text.
     */
    SPM (L10n.messageId("{system.paymentMachine.prefix} Payment Machine")),
    CASHDESK(L10n.messageId("Cash Desk")),
    GENERIC(L10n.messageId("Generic")),

    PAYMENT_GATEWAY(L10n.messageId("Payment gateway")),

    NOTIFICATION(L10n.messageId("Notification"));

    private final String messageId;

    IncidentSource(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
