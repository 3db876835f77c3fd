/*
 * Presents one cash desk event as a row of an operation list. The constructor formats the date as
 * text with the given ConversionService. For the three receipt types, it also builds the receipt
 * link from the supplied base path and the event id; every other type gets a null link. Type name,
 * amount and operator name are read from the event on each call.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;
import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.function.Supplier;

import org.springframework.core.convert.ConversionService;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * An operation done at a cash desk, with the link to its receipt (deposits, withdrawals and refunds have one).
 */
public class OperationModel {

    private final CashDeskEvent event;
    private final String date;
    private final String receiptUrl;

    public OperationModel(final CashDeskEvent event, final ConversionService conversionService,
                          final Supplier<UriComponentsBuilder> cashDeskPath) {
        this.event = event;
        // Converted once here, so the view gets ready text in whatever format the service
        // produces.
        this.date = conversionService.convert(event.getDate(), String.class);
        String receipt = receiptPath(event.getCashDeskEventType());
        // No builder is requested when there is no receipt. For example, CASH_DESK_WITHDRAWAL with
        // event id 15 appends /withdrawal/15 to the cash desk base path.
        this.receiptUrl = receipt == null ? null
                : cashDeskPath.get().path(receipt).buildAndExpand(event.getId()).encode().toUriString();
    }

    public static Function<CashDeskEvent, OperationModel> toOperationModel(final ConversionService conversionService,
                                                                         final Supplier<UriComponentsBuilder> cashDeskPath) {
        return event -> new OperationModel(event, conversionService, cashDeskPath);
    }

    /**
     * Returns a path template with an {id} placeholder. The default branch gives null for every
     * other type, and a null type makes the switch throw a NullPointerException.
     */
    private static String receiptPath(final CashDeskEventType type) {
        switch (type) {
            case CASH_DESK_DEPOSIT:
                return "/deposit/{id}";
            case CASH_DESK_WITHDRAWAL:
                return "/withdrawal/{id}";
            case CASH_DESK_REFUND:
                return "/refund/{id}";
            default:
                return null;
        }
    }

    public String getTypeName() {
        // Translated through L10n on each call from the event type's message id.
        return L10n.tr(event.getCashDeskEventType().getMessageId());
    }

    public String getDate() {
        return date;
    }

    public BigDecimal getAmount() {
        return event.getAmount();
    }

    public String getOperatorName() {
        return event.getOperator().getName();
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }
}
