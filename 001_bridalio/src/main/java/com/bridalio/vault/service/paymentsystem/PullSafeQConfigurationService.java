/*
 * Copies payment-system settings from a remote facade into the local ConfigurationService. It
 * pulls them when the Spring context is refreshed and again on a cron schedule, every 15 minutes
 * unless paymentSystem.pullSafeQConfiguration.cron overrides it. Each pull first detects, once,
 * which server generation answers and stores the result in usedSafeQ6 and
 * ApplicationConfiguration. It then reads the currency, on-demand account creation and SMTP
 * settings from the pulled items and writes only values that differ from what is stored. Failures
 * are reported to the IncidentService instead of being thrown, and on refresh the injected
 * request-metadata keys and values are copied into static fields of Metadata.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.service.sos.ConfigurationItem;
import com.bridalio.vault.service.sos.SOSFacadeException;
import com.bridalio.vault.service.sos.SafeQOpenServicesFacade;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.util.Metadata;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Scheduled;

public class PullSafeQConfigurationService implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PullSafeQConfigurationService.class);

    private static final String CURRENCY_CONFIGURATION_KEY = "int_currency_name";
    private static final String ON_DEMAND_PAYMENT_ACCOUNT_CREATION_KEY = "onDemandPaymentAccountCreation";

    private SafeQOpenServicesFacade sosFacade;
    private ConfigurationService configuration;
    private IncidentService incidentService;
    private ApplicationConfiguration applicationConfiguration;

    /**
     * Null until detection succeeds, and never re-checked after that; the SMTP readers unbox it,
     * so they rely on setUsedSafeQ6 having run first.
     */
    private Boolean usedSafeQ6;
    private String ypsSpmMetadataKey;
    private final String ypsGuiMetadataKey;
    private final String ypsGuiMetadataValue;
    private final String ypsSchedulerMetadataKey;
    private final String ypsSchedulerMetadataValue;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // pullConfiguration catches every Exception itself, so the Metadata statics below are
        // assigned even when the pull fails, and each refresh event overwrites them again.
        pullConfiguration();
        Metadata.YPS_GUI_METADATA_VALUE = ypsGuiMetadataValue;
        Metadata.YPS_GUI_METADATA_KEY = ypsGuiMetadataKey;
        Metadata.YPS_SCHEDULER_METADATA_KEY = ypsSchedulerMetadataKey;
        Metadata.YPS_SCHEDULER_METADATA_VALUE = ypsSchedulerMetadataValue;
        Metadata.YPS_SPM_METADATA_KEY = ypsSpmMetadataKey;
    }

    @Autowired
    public PullSafeQConfigurationService(SafeQOpenServicesFacade sosFacade,
                                         ConfigurationService configuration,
                                         IncidentService incidentService,
                                         ApplicationConfiguration applicationConfiguration,
                                         @Value("${yps.request.metadata.spm.key}") String ypsSpmMetadataKey,
                                         @Value("${yps.request.metadata.gui.key}") String ypsGuiMetadataKey,
                                         @Value("${yps.request.metadata.gui.value}") String ypsGuiMetadataValue,
                                         @Value("${yps.request.metadata.scheduler.key}") String ypsSchedulerMetadataKey,
                                         @Value("${yps.request.metadata.scheduler.value}") String ypsSchedulerMetadataValue) {
        this.sosFacade = sosFacade;
        this.configuration = configuration;
        this.incidentService = incidentService;
        this.applicationConfiguration = applicationConfiguration;

        this.ypsSpmMetadataKey = ypsSpmMetadataKey;
        this.ypsGuiMetadataKey = ypsGuiMetadataKey;
        this.ypsGuiMetadataValue = ypsGuiMetadataValue;
        this.ypsSchedulerMetadataKey = ypsSchedulerMetadataKey;
        this.ypsSchedulerMetadataValue = ypsSchedulerMetadataValue;
    }

    /**
     * Spring cron with a seconds field: the default fires at second 0 of minutes 0, 15, 30 and 45
     * of every hour.
     */
    @Scheduled(cron = "${paymentSystem.pullSafeQConfiguration.cron:0 0/15 * * * ?}")
    public void pullConfiguration() {
        try {

            // Must run before the SMTP step, which unboxes usedSafeQ6 and would fail on null.
            setUsedSafeQ6();

            final Set<ConfigurationItem> paymentSystemConfiguration = sosFacade.getPaymentSystemConfiguration();

            // Currency and on-demand creation throw PullConfigurationException when their key is
            // absent, which skips every later step of this run, including SMTP.
            updateCurrency(paymentSystemConfiguration);

            updateOnDemandPaymentAccountCreation(paymentSystemConfiguration);

            updateSmtpConfiguration(paymentSystemConfiguration);

        } catch (SOSFacadeException e) {
            // Raised by the facade or rethrown by setUsedSafeQ6; recorded as an incident only,
            // with no log entry.
            incidentService.error(IncidentSource.GENERIC, "An error occurred during pulling of configuration values from SafeQ.", e.getMessage(), incidentService.generateErrorMessageUid());
        } catch (Exception e) {
            // Any other failure is recorded as an incident and also logged with its stack trace.
            incidentService.error(IncidentSource.GENERIC, "An error occurred during processing of pulled configuration values from SafeQ.", e.getMessage(), incidentService.generateErrorMessageUid());
            LOGGER.error("An error occurred during processing of pulled configuration values from SafeQ.", e);
        }
    }

    private void setUsedSafeQ6() {
        if (usedSafeQ6 == null) {
            try {
                // An empty lookup works as a probe: if it succeeds, the user lookup endpoint
                // exists and usedSafeQ6 becomes true.
                sosFacade.getUsersByExternalIds(Collections.emptyList());
                usedSafeQ6 = true;
            } catch (SOSFacadeException e) {
                String safeq5ErrorMessage = "address [UserService.loadUsersByIds] not found (WRONG_ADDRESS)";
                // Only this wrong-address message sets the flag to false. Any other facade error
                // is rethrown and leaves usedSafeQ6 null, so detection is tried again on the next
                // pull.
                if (e.getMessage().contains(safeq5ErrorMessage)) {
                    usedSafeQ6 = false;
                } else {
                    throw e;
                }
            } catch (Exception e) {
                throw e;
            }
            // Reached only when detection succeeded, so ApplicationConfiguration never receives
            // null here.
            applicationConfiguration.setUsedSafeQ6(usedSafeQ6);
        }
    }

    private void updateSmtpConfiguration(Set<ConfigurationItem> paymentSystemConfiguration) throws GeneralSecurityException, UnsupportedEncodingException {
        final Map<String, String> configurationMap = new HashMap<>();
        // trimToEmpty turns null values into empty strings and strips whitespace, but a key
        // missing from the set still gives null from get. If a key appears twice, the item
        // iterated last wins.
        paymentSystemConfiguration.forEach(item -> configurationMap.put(item.getKey(), StringUtils.trimToEmpty(item.getValue())));

        final String transportProtocol = getSmtpTransportProtocol(configurationMap);
        final String serverAddress = configurationMap.get("mailserver");
        final String serverPort = configurationMap.get("mailSmtpPort");
        final String serverUsername = configurationMap.get("mailuser");
        final String serverPassword = configurationMap.get("mailpass");
        // Authentication is switched on whenever a non-blank username is configured, whatever the
        // password.
        final boolean authentication = StringUtils.isNotBlank(serverUsername);
        final boolean startTLS = isSmtpStartTlsEnabled(configurationMap);
        // These two flags are not taken from the pulled items and are always written as true.
        final boolean smtpEnabled = true;
        final boolean quitWait = true;

        updateSmtpConfiguration(
                transportProtocol,
                serverAddress,
                serverPort,
                authentication,
                serverUsername,
                serverPassword,
                startTLS,
                quitWait,
                smtpEnabled
        );
    }

    private String getSmtpTransportProtocol(final Map<String, String> configurationMap) {
        return isSmtpsEnabled(configurationMap) ? "smtps" : "smtp";
    }

    private boolean isSmtpsEnabled(final Map<String, String> configurationMap) {
        // When usedSafeQ6 is true, the single field mailSmtpEncryption selects the mode
        // case-insensitively. Otherwise the separate mailSmtpSsl and mailSmtpTls flags are read,
        // where Boolean.valueOf gives true only for "true" in any case and false for null.
        // Example: "starttls" gives protocol smtp with startTLS true, and "SSL_TLS" gives smtps
        // with startTLS false.
        if (usedSafeQ6) {
            return "SSL_TLS".equalsIgnoreCase(configurationMap.get("mailSmtpEncryption"));
        }
        return Boolean.valueOf(configurationMap.get("mailSmtpSsl"));
    }

    private boolean isSmtpStartTlsEnabled(final Map<String, String> configurationMap) {
        if (usedSafeQ6) {
            return "STARTTLS".equalsIgnoreCase(configurationMap.get("mailSmtpEncryption"));
        }
        return Boolean.valueOf(configurationMap.get("mailSmtpTls"));
    }

    public void updateSmtpConfiguration(
            String transportProtocol,
            String serverAddress,
            String serverPort,
            boolean authentication,
            String serverUsername,
            String serverPassword,
            boolean startTLS,
            boolean quitWait,
            boolean smtpEnabled
    ) throws GeneralSecurityException {
        // Each setting is compared and written on its own, so a change to one leaves the stored
        // values of the others untouched.
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_SMTP_ENABLED, smtpEnabled);
        updateChangedProperty(ConfigurationProperties.MAIL_TRANSPORT_PROTOCOL, transportProtocol);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_ADDRESS, serverAddress);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_PORT, serverPort);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_AUTH, authentication);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_USERNAME, serverUsername);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_PASSWORD, serverPassword);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_STARTTLS, startTLS);
        updateChangedProperty(ConfigurationProperties.MAIL_SERVER_SMTP_QUITWAIT, quitWait);
    }

    private void updateCurrency(final Set<ConfigurationItem> paymentSystemConfiguration) {
        final String currencyCode = getCurrencyCode(paymentSystemConfiguration);
        updateChangedProperty(ConfigurationProperties.CURRENCY, currencyCode);
    }

    private String getCurrencyCode(final Set<ConfigurationItem> configurations) {
        final ConfigurationItem currencyCode = configurations
                .stream()
                .filter(item -> item.getKey().equals(CURRENCY_CONFIGURATION_KEY))
                .findAny()
                .orElseThrow(() ->
                        new PullConfigurationException("Pulled configuration does not contain currency code for key '%s'.",
                                ErrorMessageKey.PULL_CONFIGURATION_ERROR,
                                CURRENCY_CONFIGURATION_KEY));
        // Returned untrimmed, unlike the SMTP values; with duplicate keys, findAny may return
        // either item.
        return currencyCode.getValue();
    }

    private void updateOnDemandPaymentAccountCreation(final Set<ConfigurationItem> paymentSystemConfiguration) {
        final ConfigurationItem onDemandPaymentAccountCreation = paymentSystemConfiguration
                .stream()
                .filter(item -> item.getKey().equals(ON_DEMAND_PAYMENT_ACCOUNT_CREATION_KEY))
                .findAny()
                .orElseThrow(() ->
                        new PullConfigurationException("Pulled configuration does not contain on demand payment account creation code for key '%s'.",
                                ErrorMessageKey.PULL_CONFIGURATION_ERROR,
                                ON_DEMAND_PAYMENT_ACCOUNT_CREATION_KEY));
        // Any value other than "true" in any case, null included, disables on-demand creation.
        final Boolean onDemandPaymentAccountCreationEnabled = Boolean.valueOf(onDemandPaymentAccountCreation.getValue());
        updateChangedProperty(ConfigurationProperties.ON_DEMAND_PAYMENT_ACCOUNT_CREATION, onDemandPaymentAccountCreationEnabled);
    }

    private <T> void updateChangedProperty(final ConfigurationProperty<T> property, final T newValue) {
        final T oldValue = configuration.getProperty(property);
        // Skips the write when the stored value equals the new one. Example: stored EUR and pulled
        // EUR writes nothing, while pulled USD replaces it. A null stored value always causes a
        // write, even of null.
        if (oldValue == null || !oldValue.equals(newValue)) {
            configuration.updateProperty(property, newValue);
        }
    }

}
