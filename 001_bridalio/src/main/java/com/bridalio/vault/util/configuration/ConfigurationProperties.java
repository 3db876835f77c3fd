/*
 * Declares the typed keys under which stored settings are read from the configuration service,
 * grouped by a key prefix for each area such as cashDesk, refund, spm, mail or report. Each
 * constant pairs a key string with a value type through a static factory (string, integer, long,
 * boolean, BigDecimal or enum). That type fixes what getProperty returns, as
 * ApplicationConfiguration shows when it reads FRACTION_DIGITS as an int, ROUNDING_TYPE as a
 * RoundingType and CURRENCY as a String. Callers use the static constants directly, and the
 * private constructor keeps other code from creating instances.
 */
package com.bridalio.vault.util.configuration;

import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.bigDecimalProperty;
import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.booleanProperty;
import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.enumProperty;
import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.integerProperty;
import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.longProperty;
import static com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty.stringProperty;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty;
import com.bridalio.vault.domain.TransactionOverdrawStrategy;
import com.bridalio.vault.domain.administration.RefundPeriodUnitType;
import com.bridalio.vault.domain.cashdesk.RoundingType;
import com.bridalio.vault.service.transaction.NumberOfRefunds;

import java.math.BigDecimal;

public class ConfigurationProperties {

    /**
     * The receipt template keys separate their prefix with a colon, while every other key in this
     * class uses a dot. Code that matches keys by their text has to allow for both forms.
     */
    public static final ConfigurationProperty<String> WITHDRAWAL_RECEIPT_TEMPLATE = stringProperty("template:withdrawalReceipt");
    public static final ConfigurationProperty<String> DEPOSIT_RECEIPT_TEMPLATE = stringProperty("template:depositReceipt");
    public static final ConfigurationProperty<String> REFUND_RECEIPT_TEMPLATE = stringProperty("template:refundReceipt");

    /**
     * Amount settings here, under moneyAccount and in general.vat are BigDecimal-typed, so their
     * values are not subject to binary floating-point rounding.
     */
    public static final ConfigurationProperty<BigDecimal> SMALLEST_WITHDRAWABLE_AMOUNT = bigDecimalProperty("cashDesk.smallestWithdrawableAmount");
    /**
     * Enum-typed keys carry the enum class next to the key string.
     * ApplicationConfiguration.getRoundingMode turns this value into a java.math RoundingMode
     * through getMode.
     */
    public static final ConfigurationProperty<RoundingType> ROUNDING_TYPE = enumProperty("cashDesk.roundingType", RoundingType.class);
    /**
     * Read by ApplicationConfiguration.getFractionDigits, which returns it as a primitive int.
     */
    public static final ConfigurationProperty<Integer> FRACTION_DIGITS = integerProperty("cashDesk.fractionDigits");
    public static final ConfigurationProperty<Boolean> ALLOW_NEGATIVE_CASH_DESK_BALANCE = booleanProperty("cashDesk.allowNegativeCashDeskBalance");

    /**
     * The refund period is stored as two keys, an integer count and a separate unit of type
     * RefundPeriodUnitType. Both are needed to express one period.
     */
    public static final ConfigurationProperty<Integer> ALLOWED_TIME_FOR_REFUND_VALUE = integerProperty("refund.allowedTimeForRefundValue");
    public static final ConfigurationProperty<RefundPeriodUnitType> ALLOWED_TIME_FOR_REFUND_TYPE = enumProperty("refund.allowedTimeForRefundType", RefundPeriodUnitType.class);
    public static final ConfigurationProperty<NumberOfRefunds> NUMBER_OF_ALLOWED_REFUNDS = enumProperty("refund.numberOfAllowedRefunds", NumberOfRefunds.class);

    public static final ConfigurationProperty<BigDecimal> INITIAL_ACCOUNT_BALANCE = bigDecimalProperty("moneyAccount.initialBalance");
    public static final ConfigurationProperty<BigDecimal> MAXIMUM_ACCOUNT_BALANCE = bigDecimalProperty("moneyAccount.maximumBalance");

    /**
     * The spm block keeps plain and SSL port numbers under four separate integer keys. The boolean
     * sslEnabled flag and the protocol and cipher strings sit beside them.
     */
    public static final ConfigurationProperty<Integer> SPM_MANAGEMENT_PORT = integerProperty("spm.managementPort");
    public static final ConfigurationProperty<Integer> SPM_MANAGEMENT_PORT_SSL = integerProperty("spm.managementSslPort");
    public static final ConfigurationProperty<Integer> SPM_MAIN_PORT = integerProperty("spm.mainPort");
    public static final ConfigurationProperty<Integer> SPM_MAIN_PORT_SSL = integerProperty("spm.mainSslPort");
    public static final ConfigurationProperty<Boolean> SPM_SSL_ENABLED = booleanProperty("spm.sslEnabled");
    public static final ConfigurationProperty<String> SPM_SSL_REQUEST_PROTOCOL = stringProperty("spm.sslRequestProtocol");
    public static final ConfigurationProperty<String> SPM_SSL_CIPHERS_WHITE_LIST = stringProperty("spm.sslCiphersWhiteList");
    public static final ConfigurationProperty<String> SPM_PREFERRED_LANGUAGE = stringProperty("spm.preferredLanguage");

    public static final ConfigurationProperty<BigDecimal> VAT = bigDecimalProperty("general.vat");
    /**
     * Typed as a String. ApplicationConfiguration passes it to Currency.getInstance, so it must
     * hold a valid ISO 4217 code.
     */
    public static final ConfigurationProperty<String> CURRENCY = stringProperty("general.currency");
    public static final ConfigurationProperty<TransactionOverdrawStrategy> TRANSACTION_OVERDRAW_STRATEGY = enumProperty("general.transactionOverdrawStrategy", TransactionOverdrawStrategy.class);
    public static final ConfigurationProperty<Boolean> YPS_ACTIVATED = booleanProperty("general.ypsActivated");
    public static final ConfigurationProperty<Boolean> YQS_ACTIVATED = booleanProperty("general.yqsActivated");

    /**
     * These intervals are plain integers whose unit is fixed by the key text: hours for
     * reservations and days for open deposits.
     */
    public static final ConfigurationProperty<Integer> RESERVATION_EXPIRATION_INTERVAL_HOURS = integerProperty("reservation.expirationIntervalInHours");
    public static final ConfigurationProperty<Integer> OPEN_DEPOSIT_EXPIRATION_INTERVAL_DAYS = integerProperty("openDeposit.expirationIntervalInDays");

    public static final ConfigurationProperty<Boolean> ON_DEMAND_PAYMENT_ACCOUNT_CREATION = booleanProperty("general.onDemandPaymentAccountCreation");

    /**
     * These group ids are the only keys in this class built with longProperty, so they come back
     * as Long.
     */
    public static final ConfigurationProperty<Long> SAFEQ_AUTHENTICATION_CASH_DESK_OPERATOR_GROUP_ID = longProperty("safeqAuthentication.cashDeskOperatorGroupId");
    public static final ConfigurationProperty<Long> SAFEQ_AUTHENTICATION_ADMIN_GROUP_ID = longProperty("safeqAuthentication.adminGroupId");
    public static final ConfigurationProperty<Long> SAFEQ_AUTHENTICATION_USER_GROUP_ID = longProperty("safeqAuthentication.userGroupId");

    public static final ConfigurationProperty<String> MAIL_TRANSPORT_PROTOCOL = stringProperty("mail.transport.protocol");
    public static final ConfigurationProperty<String> MAIL_SERVER_ADDRESS = stringProperty("mail.server.host");
    /**
     * The port is held as a String, unlike the integer-typed spm ports, so the value arrives as
     * text.
     */
    public static final ConfigurationProperty<String> MAIL_SERVER_PORT = stringProperty("mail.server.port");
    public static final ConfigurationProperty<Boolean> MAIL_SERVER_AUTH = booleanProperty("mail.server.auth");
    public static final ConfigurationProperty<String> MAIL_SERVER_USERNAME = stringProperty("mail.server.auth.user");
    public static final ConfigurationProperty<String> MAIL_SERVER_PASSWORD = stringProperty("mail.server.auth.password");
    public static final ConfigurationProperty<Boolean> MAIL_SERVER_STARTTLS = booleanProperty("mail.smtp.starttls.enable");
    public static final ConfigurationProperty<Boolean> MAIL_SERVER_SMTP_QUITWAIT = booleanProperty("mail.smtp.quitwait.enable");
    public static final ConfigurationProperty<Boolean> MAIL_SERVER_SMTP_ENABLED = booleanProperty("mail.smtp.enabled");

    public static final ConfigurationProperty<String> EXTERNAL_PAYMENT_PROVIDER_NAME = stringProperty("external.provider.name");
    public static final ConfigurationProperty<String> EXTERNAL_PAYMENT_PROVIDER_ICON_URL = stringProperty("external.provider.iconUrl");

    public static final ConfigurationProperty<Integer> MAX_INVALID_API_USER_LOGINS = integerProperty("apiUser.maxInvalidLogins");

    public static final ConfigurationProperty<Integer> VOUCHER_CODE_LENGTH = integerProperty("voucher.codeLength");

    /**
     * Each must hold exactly one character. When the length is not one,
     * ApplicationConfiguration.getReportChar logs a warning and falls back to
     * Constants.DEFAULT_DELIMITER or DEFAULT_QUOTE_CHARACTER.
     */
    public static final ConfigurationProperty<String> REPORT_DELIMITER = stringProperty("report.delimiter");
    public static final ConfigurationProperty<String> REPORT_QUOTE_CHAR = stringProperty("report.quoteChar");

    private String value;

    /**
     * Private, so code outside this class cannot create instances, and the constants are reached
     * statically.
     */
    private ConfigurationProperties(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
