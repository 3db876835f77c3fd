/*
 * Lists the user roles, each holding a message id built by `L10n.messageId`, which `getMessageId`
 * gives to the localization layer.
 */
package com.bridalio.vault.domain.spm;

import com.bridalio.gettext.L10n;
import com.bridalio.gettext.LocalizedResource;

public enum UserType implements LocalizedResource {
    ADMINISTRATOR_LEVEL_1(L10n.messageId("Administration level 1")),
    ADMINISTRATOR_LEVEL_2(L10n.messageId("Administration level 2")),
    ADMINISTRATOR_LEVEL_3(L10n.messageId("Administration level 3")),
    /**
     * The braced placeholder stays in the message id as literal text; this enum does no
     * substitution.
     */
    OFFLINE_SPM_OPERATOR(L10n.messageId("Offline {system.paymentMachine.prefix} Payment Machine operator"));

    final private String messageId;

    UserType(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
