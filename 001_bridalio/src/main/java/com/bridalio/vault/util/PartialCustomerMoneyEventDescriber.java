/*
 * Builds localized text for a PartialCustomerMoneyAccountEvent, a flat event whose getters return
 * names and ids directly instead of linked entities. The template is the default description of
 * the event's type, and arguments picks positional values per type. money formats amounts as the
 * converted number plus the configured currency. Unlike the full describer, every amount comes
 * from getBalanceChange except the VAT used for transfers and settlements, and the initial import
 * types fall to the default.
 */
package com.bridalio.vault.util;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.audit.PartialCustomerMoneyAccountEvent;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.convert.ConversionService;

public class PartialCustomerMoneyEventDescriber {
    private final ConversionService conversionService;
    private final ConfigurationService configuration;

    public PartialCustomerMoneyEventDescriber(final ConversionService conversionService, ConfigurationService configuration) {
        this.conversionService = conversionService;
        this.configuration = configuration;
    }

    public String describe(PartialCustomerMoneyAccountEvent partialEvent) {
        // The template comes from the event type, not from the event itself.
        return L10n.tr(partialEvent.getType().getDefaultDescription(), arguments(partialEvent));
    }

    private Object[] arguments(PartialCustomerMoneyAccountEvent partialEvent) {
        // The order of each array must match the placeholders of that type's template.
        switch (partialEvent.getType()) {
            case DEBT_REGISTRATION:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getTransactionId()};

            case DEBT_ANNUL:
                // A debt annulment passes only the transaction id, with no amount.
                return new Object[]{partialEvent.getTransactionId()};

            case DEBT_WRITE_OFF:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getTransactionId()};

            case RECHARGE_EVENT:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getRechargeName()};
            case SPM_DEPOSIT_EVENT:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getSpmName()};
            case CASH_DESK_DEPOSIT:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getCashDeskName()};
            case CASH_DESK_WITHDRAWAL:
                return new Object[]{money(partialEvent.getBalanceChange()), partialEvent.getCashDeskName()};
            case MONEY_TRANSFER:
                // The description defaults to "", and the VAT amount fills the middle slot.
                return new Object[]{StringUtils.defaultIfEmpty(partialEvent.getDescription(), ""), money(partialEvent.getVat()), partialEvent.getTransactionId()};
            case TRANSACTION_SETTLEMENT:
                return new Object[]{StringUtils.defaultIfEmpty(partialEvent.getDescription(), ""), money(partialEvent.getVat()), partialEvent.getTransactionId()};
            case VOUCHER_REDEMPTION:
                return new Object[]{partialEvent.getVoucherCode(), money(partialEvent.getBalanceChange())};
            case PAYMENT_GATEWAY_DEPOSIT:
                // A missing gateway name becomes "", so the placeholder does not show "null".
                String paymentGatewayName = (partialEvent.getPaymentGatewayName() != null) ? partialEvent.getPaymentGatewayName() : "";
                return new Object[]{money(partialEvent.getBalanceChange()), paymentGatewayName, StringUtils.defaultIfEmpty(partialEvent.getDescription(), "")};
            case VIRTUAL_BALANCE_CLEAR:
                // The merchant name comes first, then the balance change as the cleared amount.
                return new Object[]{partialEvent.getMerchantName(), money(partialEvent.getBalanceChange())};
            case PERSONAL_BALANCE_CLEAR:
                return new Object[]{money(partialEvent.getBalanceChange())};
            case BALANCE_DECREASE:
                return new Object[]{money(partialEvent.getBalanceChange())};
            case BALANCE_INCREASE:
                return new Object[]{money(partialEvent.getBalanceChange())};
            case TRANSACTION_REFUND:
                // The connected transaction id identifies the transaction being refunded.
                return new Object[]{StringUtils.defaultIfEmpty(partialEvent.getDescription(), ""), partialEvent.getConnectedTransactionId(), money(partialEvent.getBalanceChange())};
            // Every type without a case, the initial import types among them, gets an empty
            // argument array.
            default:
                return new Object[]{};
        }
    }

    /**
     * Same format as the full describer: the converted amount, a space, then the currency read
     * from configuration on each call.
     */
    private String money(BigDecimal amount) {
        return conversionService.convert(amount, String.class) + " " + configuration.getProperty(ConfigurationProperties.CURRENCY);
    }
}
