/*
 * Stores and reads the payment system's settings as named properties of an injected
 * ConfigurationService, and keeps no copy of its own. updateConfiguration checks every argument in
 * validateConfigurationParams before it writes any property. It then writes each value with its
 * own updateProperty call, skipping the cash desk group and the refund period when their
 * conditions fail. The SMTP settings are written and read as a group, with the password passed
 * through SafeQEncryptor on the way in and out. Blank passwords bypass the encryptor and are
 * stored and returned as an empty string.
 */
package com.bridalio.vault.service.administration;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.TransactionOverdrawStrategy;
import com.bridalio.vault.domain.administration.RefundPeriodUnitType;
import com.bridalio.vault.domain.notification.SMTPConfiguration;
import com.bridalio.vault.exception.InternalErrorException;
import com.bridalio.vault.service.transaction.NumberOfRefunds;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.safeqencryptor.SafeQEncryptor;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_VALUE;
import static com.bridalio.vault.exception.ErrorMessageKey.MAXIMUM_INITIAL_BALANCE;
import static com.bridalio.vault.service.transaction.NumberOfRefunds.NONE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.ALLOWED_TIME_FOR_REFUND_TYPE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.ALLOWED_TIME_FOR_REFUND_VALUE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.FRACTION_DIGITS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.INITIAL_ACCOUNT_BALANCE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_ADDRESS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_AUTH;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_PASSWORD;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_PORT;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_SMTP_ENABLED;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_SMTP_QUITWAIT;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_STARTTLS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_USERNAME;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_TRANSPORT_PROTOCOL;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAXIMUM_ACCOUNT_BALANCE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.NUMBER_OF_ALLOWED_REFUNDS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.OPEN_DEPOSIT_EXPIRATION_INTERVAL_DAYS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.RESERVATION_EXPIRATION_INTERVAL_HOURS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.SAFEQ_AUTHENTICATION_CASH_DESK_OPERATOR_GROUP_ID;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.TRANSACTION_OVERDRAW_STRATEGY;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.VAT;

public class PaymentSystemConfigurationServiceImpl implements PaymentSystemConfigurationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PaymentSystemConfigurationServiceImpl.class);
	/**
	 * Sole store for every setting this class reads or writes; each update goes straight to it.
	 */
	private final ConfigurationService configuration;

	/**
	 * Used only by encodePassword and decodePassword for the SMTP server password.
	 */
	private final SafeQEncryptor safeQEncryptor;

	@Autowired
	public PaymentSystemConfigurationServiceImpl(ConfigurationService configuration, final SafeQEncryptor safeQEncryptor) {
		this.configuration = configuration;
		this.safeQEncryptor = safeQEncryptor;
	}

	@Override
	public void updateConfiguration(int fractionDigits, BigDecimal vat, BigDecimal initialAccountBalance, BigDecimal maximumAccountBalance, NumberOfRefunds numberOfRefunds, Integer refund,
									RefundPeriodUnitType refundUnitType, TransactionOverdrawStrategy overdrawStrategy, Long cashdeskOperatorGroupId,
									int reservationExpirationIntervalHours, int openDepositExpirationIntervalDays) {
		// Logged before validation, so rejected attempts still show up at debug level.
		LOGGER.debug("Attempting to change clearing system configuration to new values." +
						" [fractionDigits:{}, vat:{}, maximumAccountBalance:{}, numberOfRefunds:{}, refund:{}, refundUnitType:{}, overdrawStrategy:{}, cashdeskOperatorGroupId:{}," +
						" reservationExpirationIntervalHours:{}, openDepositExpirationIntervalDays:{}]", fractionDigits, vat,
				maximumAccountBalance, numberOfRefunds, refund, refundUnitType, overdrawStrategy, cashdeskOperatorGroupId, reservationExpirationIntervalHours, openDepositExpirationIntervalDays);
		// Runs before the first updateProperty, so any argument that Validate rejects is caught
		// before a property is written.
		validateConfigurationParams(fractionDigits, vat, initialAccountBalance, maximumAccountBalance, numberOfRefunds, refund, refundUnitType, overdrawStrategy,
				reservationExpirationIntervalHours, openDepositExpirationIntervalDays);
		configuration.updateProperty(FRACTION_DIGITS, fractionDigits);
		configuration.updateProperty(VAT, vat);
		configuration.updateProperty(NUMBER_OF_ALLOWED_REFUNDS, numberOfRefunds);
		configuration.updateProperty(INITIAL_ACCOUNT_BALANCE, initialAccountBalance);
		configuration.updateProperty(MAXIMUM_ACCOUNT_BALANCE, maximumAccountBalance);
		configuration.updateProperty(TRANSACTION_OVERDRAW_STRATEGY, overdrawStrategy);
		// A null group id is allowed and leaves the stored group id unchanged rather than
		// overwriting it with null.
		if (cashdeskOperatorGroupId != null) {
			configuration.updateProperty(SAFEQ_AUTHENTICATION_CASH_DESK_OPERATOR_GROUP_ID, cashdeskOperatorGroupId);
		}
		// Validation lets refund and refundUnitType be null when numberOfRefunds is NONE, so the
		// refund period is only written otherwise; with NONE the previously stored period stays as
		// it was.
		if (numberOfRefunds != NONE) {
			configuration.updateProperty(ALLOWED_TIME_FOR_REFUND_VALUE, refund);
			configuration.updateProperty(ALLOWED_TIME_FOR_REFUND_TYPE, refundUnitType);
		}
		// Both intervals are always written; validation only requires them to be non-negative, so
		// zero is accepted.
		configuration.updateProperty(RESERVATION_EXPIRATION_INTERVAL_HOURS, reservationExpirationIntervalHours);
		configuration.updateProperty(OPEN_DEPOSIT_EXPIRATION_INTERVAL_DAYS, openDepositExpirationIntervalDays);
		// Reached only when validation and every write completed without throwing.
		LOGGER.info("Changed clearing system configuration to new values. [fractionDigits:{}, vat:{}, initialAccountBalance:{}, maximumAccountBalance:{}, refund:{}, refundUnitType:{}, overdrawStrategy:{}, cashdeskOperatorGroupId:{}]",
				fractionDigits, vat, initialAccountBalance, maximumAccountBalance, refund, refundUnitType, overdrawStrategy, cashdeskOperatorGroupId);
	}

	/**
	 * Builds a new SMTPConfiguration on each call from the current stored properties; only the
	 * password is transformed, through decodePassword.
	 */
	@Override
	public SMTPConfiguration getSmtpConfiguration() {
		SMTPConfiguration smtpConfiguration = new SMTPConfiguration();
		smtpConfiguration.setSmtpEnabled(configuration.getProperty(MAIL_SERVER_SMTP_ENABLED));
		smtpConfiguration.setQuit(configuration.getProperty(MAIL_SERVER_SMTP_QUITWAIT));
		smtpConfiguration.setServerAddress(configuration.getProperty(MAIL_SERVER_ADDRESS));
		smtpConfiguration.setServerPort(configuration.getProperty(MAIL_SERVER_PORT));
		smtpConfiguration.setServerUsername(configuration.getProperty(MAIL_SERVER_USERNAME));
		// A blank stored password comes back as an empty string without calling the encryptor.
		smtpConfiguration.setServerPassword(decodePassword(configuration.getProperty(MAIL_SERVER_PASSWORD)));
		smtpConfiguration.setSmtpAuthentication(configuration.getProperty(MAIL_SERVER_AUTH));
		smtpConfiguration.setStartTLS(configuration.getProperty(MAIL_SERVER_STARTTLS));
		smtpConfiguration.setTransportProtocol(configuration.getProperty(MAIL_TRANSPORT_PROTOCOL));
		return smtpConfiguration;
	}

	/**
	 * Overwrites all nine SMTP properties with no validation, so each call must pass the full set
	 * of values, including the password.
	 */
	@Override
	public void updateSmtpConfiguration(String transportProtocol, String serverAddress, String serverPort, boolean authentication, String serverUsername,
										String serverPassword, boolean startTLS, boolean quitWait, boolean smtpEnabled) {
		configuration.updateProperty(MAIL_SERVER_SMTP_ENABLED, smtpEnabled);
		configuration.updateProperty(MAIL_TRANSPORT_PROTOCOL, transportProtocol);
		configuration.updateProperty(MAIL_SERVER_ADDRESS, serverAddress);
		configuration.updateProperty(MAIL_SERVER_PORT, serverPort);
		configuration.updateProperty(MAIL_SERVER_AUTH, authentication);
		configuration.updateProperty(MAIL_SERVER_USERNAME, serverUsername);
		// Passing a blank password stores an empty string, which clears any previously stored
		// password.
		configuration.updateProperty(MAIL_SERVER_PASSWORD, encodePassword(serverPassword));
		configuration.updateProperty(MAIL_SERVER_STARTTLS, startTLS);
		configuration.updateProperty(MAIL_SERVER_SMTP_QUITWAIT, quitWait);
	}

	/**
	 * Writes both values as given, without checking for null or blank input.
	 */
	@Override
	public void updateExternalPaymentProviderConfiguration(String name, String iconUrl) {
		configuration.updateProperty(ConfigurationProperties.EXTERNAL_PAYMENT_PROVIDER_NAME, name);
		configuration.updateProperty(ConfigurationProperties.EXTERNAL_PAYMENT_PROVIDER_ICON_URL, iconUrl);
	}

	/**
	 * Turns a plaintext password into its stored string form: SafeQEncryptor.encrypt produces the
	 * encrypted value and encode converts it for storage. Null, empty or whitespace-only input
	 * returns an empty string, so the encryptor is never called with it. A
	 * GeneralSecurityException is rethrown as InternalErrorException with a fixed message.
	 */
	private String encodePassword(String password) {
		if (StringUtils.isBlank(password)) {
			return "";
		}
		try {
			return safeQEncryptor.encode(safeQEncryptor.encrypt(password));
		} catch (GeneralSecurityException e) {
			throw new InternalErrorException("An error occurred during encoding of a password.");
		}
	}

	/**
	 * Read-side counterpart of encodePassword, applying SafeQEncryptor.decode to the stored value;
	 * blank input returns an empty string, and either checked exception from decode is rethrown as
	 * InternalErrorException.
	 */
	private String decodePassword(String password) {
		if (StringUtils.isBlank(password)) {
			return "";
		}
		try {
			return safeQEncryptor.decode(password);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new InternalErrorException("An error occurred during decoding of a password.");
		}
	}

	/**
	 * Runs the checks in order, one Validate call each; the checks that carry an ErrorMessageKey
	 * pass it along, while the notNull checks pass only a message.
	 */
	private void validateConfigurationParams(int fractionDigits, BigDecimal vat, BigDecimal initialAccountBalance, BigDecimal maximumAccountBalance, NumberOfRefunds numberOfRefunds, Integer refund,
											 RefundPeriodUnitType refundUnitType, TransactionOverdrawStrategy overdrawStrategy, int reservationExpirationIntervalHours, int openDepositExpirationIntervalDays) {
		// Inclusive range: 0 and 20 pass, while -1 or 21 are rejected with INVALID_VALUE.
		Validate.isTrue(fractionDigits >= 0 && fractionDigits <= 20, INVALID_VALUE, "fractionDigit has to be in range from 0 to 20.");
		Validate.notNull(vat, "vat cannot be null");
		Validate.notNull(initialAccountBalance, "initialAccountBalance cannot be null");
		Validate.notNull(maximumAccountBalance, "maximumAccountBalance cannot be null");
		Validate.notNull(numberOfRefunds, "numberOfRefunds cannot be null");
		// Depends on the two notNull checks above, since compareTo would otherwise be called on a
		// null. Example: initial 100 and maximum 50 gives compareTo 1 and fails with
		// MAXIMUM_INITIAL_BALANCE, while equal values give 0 and pass.
		Validate.isTrue(initialAccountBalance.compareTo(maximumAccountBalance) <= 0, MAXIMUM_INITIAL_BALANCE, "initial balance cannot be greater than maximum balance");
		// When numberOfRefunds is NONE the condition is true at once and refund may be null; for
		// any other value refund must be present, and the same rule applies to refundUnitType on
		// the next line.
		Validate.isTrue(numberOfRefunds == NONE || refund != null, INVALID_VALUE, "refund cannot be null for numberOfRefunds!=NONE");
		Validate.isTrue(numberOfRefunds == NONE || refundUnitType != null, INVALID_VALUE, "refundUnitType cannot be null for numberOfRefunds!=NONE");
		Validate.notNull(overdrawStrategy, "overdrawStrategy cannot be null");
		// Unlike fractionDigits, these intervals have no upper bound; only negative values fail.
		Validate.isTrue(reservationExpirationIntervalHours >= 0, INVALID_VALUE, "reservationExpirationIntervalHours cannot be negative");
		Validate.isTrue(openDepositExpirationIntervalDays >= 0, INVALID_VALUE, "openDepositExpirationIntervalDays cannot be negative");
	}

}
