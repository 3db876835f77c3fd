/*
 * Scheduled job that, when SMTP is enabled in configuration, sends queued emails one at a time
 * through EmailService and logs how many succeeded. The loop ends once sendEmailBefore returns an
 * empty value.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.quota.notification.email.EmailService;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

/**
 * Job class for notification sending by email.
 */
@Transactional
class SendEmailJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(SendEmailJob.class);
    @Autowired
    private ConfigurationService configuration;
    @Autowired
    private EmailService emailService;

    @Scheduled(cron = "${notification.send-emails.cron}")
    public void sendEmails() {
        LOGGER.debug("Attempting to send emails.");

        if (!configuration.getProperty(ConfigurationProperties.MAIL_SERVER_SMTP_ENABLED)) {
            LOGGER.debug("SMTP disabled, not sending queued emails.");

            return;
        }

        int successEmails = 0;
        int emails = 0;
        // Captured once per run, so every sendEmailBefore call in this run uses the same cutoff.
        ZonedDateTime now = ZonedDateTime.now();
        Optional<Boolean> sentEmail;
        do {
            LOGGER.debug("Attempting to send an email older than: [{}].", now);
            sentEmail = emailService.sendEmailBefore(now);
            // A present value counts as an attempt, and true means it was sent; for example true,
            // false, true, then empty logs 2 out of 3.
            if (sentEmail.isPresent()) {
                emails++;
                if (sentEmail.get()) {
                    successEmails++;
                }
            }
        } while (sentEmail.isPresent());

        LOGGER.info("{} out of {} emails were sent.", successEmails, emails);
    }
}
