/*
 * Error keys of the quota system, each holding a message id built by L10n.messageId from an
 * English text and returned through getMessageId. Texts containing {0} expect one argument from
 * the exception that carries the key.
 */
package com.bridalio.quota.shared.exception;

import com.bridalio.gettext.LocalizedResource;

import static com.bridalio.gettext.L10n.messageId;

public enum ErrorMessageKey implements LocalizedResource {
    /**
     * NULL_ARGUMENT and BLANK_ARGUMENT share one text and differ only as constants.
     */
    NULL_ARGUMENT(messageId("Form contains empty required value.")),
    BLANK_ARGUMENT(messageId("Form contains empty required value.")),
    INVALID_ARGUMENT(messageId("Invalid argument")),
    INVALID_STATE(messageId("Invalid status '{0}'.")),
    INVALID_AMOUNT(messageId("Amount has to be greater than or equal to 0.")),
    INVALID_QUOTA_GUID(messageId("Quota with GUID '{0}' does not exist.")),
    INVALID_QUOTA_IDENTIFIERS(messageId("Identifiers '{0}' do not match any quota assigned to the subject.")),
    INVALID_QUOTA_SUBJECT_GUID(messageId("Quota subject with GUID '{0}' does not exist.")),
    RESERVATION_DOES_NOT_EXIST(messageId("Reservation '{0}' does not exist."));

    private final String messageId;

    ErrorMessageKey(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }
}
