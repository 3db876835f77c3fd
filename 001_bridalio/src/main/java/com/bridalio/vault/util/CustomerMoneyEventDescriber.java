/*
 * Builds the localized text for a customer money account event. The event's default description is
 * the translation template, and arguments supplies the values for its placeholders. For each event
 * type, arguments casts the event to that type's concrete class and collects formatted amounts
 * plus related names or ids in template order. money renders an amount through the
 * ConversionService and appends the configured currency. Any type without a case gets an empty
 * argument array.
 */
package com.bridalio.vault.util;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.DebtAnnulEvent;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;
import com.bridalio.vault.domain.audit.InitialImportDebtEvent;
import com.bridalio.vault.domain.audit.InitialImportDepositEvent;
import com.bridalio.vault.domain.audit.MoneyTransferEvent;
import com.bridalio.vault.domain.audit.TransactionRefundEvent;
import com.bridalio.vault.domain.audit.TransactionSettlementEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.balancemanagement.PersonalBalanceClearEvent;
import com.bridalio.vault.domain.balancemanagement.VirtualBalanceClearEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.domain.recharge.audit.RechargeEvent;
import com.bridalio.vault.domain.spm.audit.SpmDepositEvent;
import com.bridalio.vault.paymentgateway.PaymentGatewayDepositEvent;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.convert.ConversionService;

public class CustomerMoneyEventDescriber {
    private final ConversionService conversionService;
    private final ConfigurationService configuration;

    public CustomerMoneyEventDescriber(ConversionService conversionService, ConfigurationService configuration) {
        this.conversionService = conversionService;
        this.configuration = configuration;
    }

    public String describe(CustomerMoneyAccountEvent event, Locale locale) {

        // The placeholders are filled positionally from the arguments array, so element order
        // matters per type.
        return L10n.tr(event.getDefaultDescription(), arguments(event));
    }

    private Object[] arguments(CustomerMoneyAccountEvent customerMoneyEvent) {
        // Each case casts to the class paired with its type, and a mismatch throws
        // ClassCastException. For example, DEBT_REGISTRATION passes the amount and then the
        // transaction id.
        switch (customerMoneyEvent.getType()) {
            case DEBT_REGISTRATION: {
                DebtRegistrationEvent event = (DebtRegistrationEvent) customerMoneyEvent;
                return new Object[]{money(event.getAmount()), event.getTransactionId()};
            }
            case DEBT_ANNUL: {
                DebtAnnulEvent event = (DebtAnnulEvent) customerMoneyEvent;
                return new Object[]{money(event.getDebtAmount()), event.getTransactionId()};
            }
            case DEBT_WRITE_OFF: {
                DebtWriteOffEvent event = (DebtWriteOffEvent) customerMoneyEvent;
                // For a write-off, the amount shown is the balance change rather than the debt
                // amount.
                return new Object[]{money(event.getBalanceChange()), event.getTransactionId()};
            }

            case RECHARGE_EVENT: {
                RechargeEvent event = (RechargeEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange()), event.getRechargeName()};
            }
            case SPM_DEPOSIT_EVENT: {
                SpmDepositEvent event = (SpmDepositEvent) customerMoneyEvent;
                // The SPM name is reached through the recharging session and its user session, so
                // every link in that chain must be non-null.
                return new Object[]{money(event.getBalanceChange()), event.getRechargingSession().getUserSession().getSpm().getName()};
            }
            case CASH_DESK_DEPOSIT: {
                CashDeskDepositEvent event = (CashDeskDepositEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange()), event.getCashDesk().getName()};
            }
            case CASH_DESK_WITHDRAWAL: {
                CashDeskWithdrawalEvent event = (CashDeskWithdrawalEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange()), event.getCashDesk().getName()};
            }
            case MONEY_TRANSFER: {
                MoneyTransferEvent event = (MoneyTransferEvent) customerMoneyEvent;
                // The description comes first; defaultIfEmpty turns null into "" so it never
                // prints as "null". The tax is formatted as money.
                return new Object[]{StringUtils.defaultIfEmpty(event.getDescription(), ""), money(event.getTax()), event.getTransactionId()};
            }
            case TRANSACTION_SETTLEMENT: {
                TransactionSettlementEvent event = (TransactionSettlementEvent) customerMoneyEvent;
                return new Object[]{StringUtils.defaultIfEmpty(event.getDescription(), ""), money(event.getTax()), event.getTransactionId()};
            }
            case VOUCHER_REDEMPTION: {
                VoucherRedemptionEvent event = (VoucherRedemptionEvent) customerMoneyEvent;
                // The voucher code comes before the amount here, unlike the deposit cases.
                return new Object[]{event.getVoucher().getCode(), money(event.getBalanceChange())};
            }
            case PAYMENT_GATEWAY_DEPOSIT: {
                PaymentGatewayDepositEvent event = (PaymentGatewayDepositEvent) customerMoneyEvent;
                // The payment gateway may be absent, and its name then becomes "".
                String paymentGatewayName = (event.getPaymentGateway() != null) ? event.getPaymentGateway().getName() : "";
                return new Object[]{money(event.getBalanceChange()), paymentGatewayName, StringUtils.defaultIfEmpty(event.getDescription(), "")};
            }
            case VIRTUAL_BALANCE_CLEAR: {
                VirtualBalanceClearEvent event = (VirtualBalanceClearEvent) customerMoneyEvent;
                // The merchant account name comes first, then the cleared virtual amount.
                return new Object[]{event.getMerchantAccount().getName(), money(event.getVirtualAmount())};
            }
            case PERSONAL_BALANCE_CLEAR: {
                PersonalBalanceClearEvent event = (PersonalBalanceClearEvent) customerMoneyEvent;
                return new Object[]{money(event.getPersonalAmount())};
            }
            case BALANCE_DECREASE: {
                BalanceDecreaseEvent event = (BalanceDecreaseEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange())};
            }
            case BALANCE_INCREASE: {
                BalanceIncreaseEvent event = (BalanceIncreaseEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange())};
            }
            case TRANSACTION_REFUND: {
                TransactionRefundEvent event = (TransactionRefundEvent) customerMoneyEvent;

                // Refund arguments are the description, the id of the refunded transaction, and
                // the refunded amount.
                return new Object[]{StringUtils.defaultIfEmpty(event.getDescription(), ""), event.getTransaction().getTransactionId(), money(event.getBalanceChange())};
            }
            case INITIAL_IMPORT_DEPOSIT: {
                InitialImportDepositEvent event = (InitialImportDepositEvent) customerMoneyEvent;
                return new Object[]{money(event.getPersonalAmount())};
            }
            case INITIAL_IMPORT_DEBT: {
                InitialImportDebtEvent event = (InitialImportDebtEvent) customerMoneyEvent;
                return new Object[]{money(event.getBalanceChange())};
            }
        }
        // Any type without a case gets no arguments.
        return new Object[]{};
    }

    /**
     * Example: if the converter renders 12.50 as "12.50" and the CURRENCY property is "EUR", the
     * result is "12.50 EUR". The currency is read on every call.
     */
    private String money(BigDecimal amount) {
        return conversionService.convert(amount, String.class) + " " + configuration.getProperty(ConfigurationProperties.CURRENCY);
    }

}
