/*
 * Sends queued emails on a cron schedule, but only when SMTP is enabled in configuration. Each run
 * fixes a cutoff time and repeatedly asks EmailService to send one email due before it. An empty
 * Optional ends the loop. A present value counts as an attempt, and true also counts as a success.
 * The two totals are logged at info level once the queue for that cutoff is drained.
 */
package com.bridalio.vault.service.scheduling;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.notification.EmailService;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class SendEmailJob
{

    private static final Logger LOGGER = LoggerFactory.getLogger(SendEmailJob.class);

    private final ConfigurationService configuration;

    private final EmailService emailService;

    @Autowired
    public SendEmailJob(final ConfigurationService configuration, final EmailService emailService)
    {
        this.configuration = configuration;
        this.emailService = emailService;
    }

    @Scheduled(cron = "${notification.send-emails.cron}")
    public void sendEmails()
    {

        LOGGER.debug("Attempting to send emails.");

        if (!configuration.getProperty(ConfigurationProperties.MAIL_SERVER_SMTP_ENABLED))
        {
            LOGGER.debug("SMTP disabled, not sending queued emails.");
            return;
        }

        int successEmails = 0;
        int emails = 0;
        // The cutoff is read once so every call in the loop uses the same bound. Re-reading the
        // clock inside the loop would let the bound move forward while the loop runs.
        DateTime now = DateTime.now(); // all emails scheduled up to this time will be processed
        Optional<Boolean> sentEmail;
        do
        {
            LOGGER.debug("Attempting to send an email older than: [{}].", now);
            // The loop only ends when this returns empty. Optional.of(false) counts toward emails
            // but not successEmails, and the loop moves on to the next email.
            sentEmail = emailService.sendEmailBefore(now);
            if (sentEmail.isPresent())
            {
                emails++;
                if (sentEmail.get())
                {
                    successEmails++;
                }
            }
        }
        while (sentEmail.isPresent());

        LOGGER.info("{} out of {} emails were sent.", successEmails, emails);

    }

}
