/*
 * Exposes application settings from two sources: Spring @Value fields resolved from property
 * placeholders with inline defaults, and a ConfigurationService that setConfiguration must inject
 * before any service-backed getter is called. Fraction digits, rounding mode, currency and the
 * report characters are read from the service on every call, not cached, so a changed stored value
 * shows up on the next call. The date and time style getters split one two-character setting into
 * two patterns.
 */
package com.bridalio.vault.util.configuration;

import static com.bridalio.vault.util.Constants.DEFAULT_DELIMITER;
import static com.bridalio.vault.util.Constants.DEFAULT_QUOTE_CHARACTER;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.CURRENCY;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.FRACTION_DIGITS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.REPORT_DELIMITER;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.REPORT_QUOTE_CHAR;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.ROUNDING_TYPE;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.cashdesk.RoundingType;

import java.math.RoundingMode;
import java.util.Currency;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;

public class ApplicationConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfiguration.class);

    // Two characters: the date style followed by the time style.
    @Value("${datetime.style:MS}")
    private String dateTimeStyle;

    @Value("${feature.entitlement.create-accounts-when-entitlement-changes:true}")
    private boolean createAccountsWhenEntitlementChanges;

    /**
     * Set from the pagination page-size placeholder (default 500) but handed out through
     * getBatchSize.
     */
    @Value("${sos.pagination.page-size:500}")
    private int pageSize;

    private ConfigurationService configuration;
    /**
     * Starts true and changes only through setUsedSafeQ6.
     */
    private boolean usedSafeQ6 = true;

    public boolean isUsedSafeQ6() {
        LOGGER.debug("SafeQ 6 is used: '{}'", usedSafeQ6);
        return usedSafeQ6;
    }

    public boolean isAccountCreatedWhenEntitlementChanged() {
        return createAccountsWhenEntitlementChanges;
    }

    public int getBatchSize() {
        return pageSize;
    }

    public int getFractionDigits() {
        return configuration.getProperty(FRACTION_DIGITS);
    }

    public RoundingMode getRoundingMode() {
        // The stored value is a RoundingType, and its getMode supplies the java.math RoundingMode.
        return configuration.getProperty(ROUNDING_TYPE).getMode();
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    public Currency getCurrency() {
        // The stored string must be an ISO 4217 code such as "EUR", or Currency.getInstance throws
        // IllegalArgumentException.
        return Currency.getInstance(configuration.getProperty(CURRENCY));
    }

    public String getTimeStylePattern() {
        // With the default "MS" this returns "-S". A style shorter than two characters makes
        // charAt(1) throw StringIndexOutOfBoundsException.
        return String.format("-%s", dateTimeStyle.charAt(1));
    }

    public String getDateStylePattern() {
        // With the default "MS" this returns "M-". An empty style makes charAt(0) throw.
        return String.format("%s-", dateTimeStyle.charAt(0));
    }

    public char getReportDelimiter() {
        return getReportChar(REPORT_DELIMITER, DEFAULT_DELIMITER);
    }

    public char getReportQuoteChar() {
        return getReportChar(REPORT_QUOTE_CHAR, DEFAULT_QUOTE_CHARACTER);
    }

    @Required
    public void setConfiguration(ConfigurationService configuration) {
        this.configuration = configuration;
    }

    public void setUsedSafeQ6(boolean usedSafeQ6) {
        this.usedSafeQ6 = usedSafeQ6;
    }

    /**
     * Only a value of exactly one character is used, so "," yields ','. An empty value or ";;"
     * logs a warning and returns defaultCharacter instead.
     */
    private char getReportChar(ConfigurationProperty<String> property, char defaultCharacter) {
        String propertyChar = configuration.getProperty(property);
        if (propertyChar.length() != 1) {
            LOGGER.warn("Property '{}' has invalid value '{}'. Default value '{}' is used instead.", property.toString(), propertyChar, defaultCharacter);
            return defaultCharacter;
        } else {
            return propertyChar.charAt(0);
        }
    }
}
