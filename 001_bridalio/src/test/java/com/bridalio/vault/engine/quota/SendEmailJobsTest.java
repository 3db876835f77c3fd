/*
 * Runs the vault and quota e-mail jobs against a GreenMail SMTP server on a free port. Setup
 * inserts one vault e-mail row by SQL and produces one quota e-mail through a settlement that uses
 * a quota of 10 up, with the owner address set on the notification service for that settlement
 * only. One test expects each message delivered and both queues emptied; the other stops the
 * server first and expects the rows kept with an attempt counted.
 */
package com.bridalio.vault.engine.quota;

import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_ADDRESS;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_PORT;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAIL_SERVER_SMTP_ENABLED;
import static java.util.Collections.emptyList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.quota.quotasubject.QuotaSubjectState;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.notification.NotificationService;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.bridalio.vault.web.util.Metadata;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** Both e-mail sending jobs, with GreenMail as the SMTP server: one e-mail queued in each queue. */
public class SendEmailJobsTest extends WebApplicationTestSupport {

    /**
     * Random per instance; every row and address of this test carries it, so the LIKE queries
     * match this test's rows.
     */
    private final String prefix = "m" + UUID.randomUUID().toString().substring(0, 8);
    private final String office = prefix + "-office@localhost";
    private final String owner = prefix + "-owner@localhost";
    private GreenMail smtp;

    /**
     * Two job classes share the simple name SendEmailJob; the vault one is written in full, the
     * other is the one in this package.
     */
    @Autowired private com.bridalio.vault.service.scheduling.SendEmailJob vaultEmailJob;
    @Autowired private SendEmailJob quotaEmailJob;
    @Autowired private ConfigurationService configurationService;
    @Autowired private NotificationService notificationService;
    @Autowired private QuotaEngineService quotaEngineService;
    @Autowired private QuotaSubjectAdministrationService quotaSubjectAdministrationService;
    @Autowired private QuotaAdministrationService quotaAdministrationService;
    @Autowired private CustomerAdministrationService customerAdministrationService;

    /** GreenMail on a free port, the mail settings pointing at it (through the cached service the jobs read). */
    @Before
    public void startSmtpAndQueueOneEmailInEachQueue() throws Exception {
        // Port 0 picks a free port; the socket closes before GreenMail binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            smtp = new GreenMail(new ServerSetup(socket.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        }
        smtp.start();
        configurationService.updateProperty(MAIL_SERVER_ADDRESS, "127.0.0.1");
        configurationService.updateProperty(MAIL_SERVER_PORT, String.valueOf(smtp.getSmtp().getPort()));
        configurationService.updateProperty(MAIL_SERVER_SMTP_ENABLED, true);

        // vault queue (no producer: SQL, as in the README), for the customer of a user without an address
        Long userId = jdbcTemplate.queryForObject("INSERT INTO users (name, username) VALUES (?, ?) RETURNING id", Long.class, prefix, prefix);
        // The customer is created for the new user's id, so the e-mail row below can point at it.
        Long customerId = customerAdministrationService.createCustomer(userId.toString(), prefix, prefix, CustomerState.ENABLED,
                null, null, null, Metadata.ypsGuiMetadata()).getId();
        // recipient_id is the customer, administration_email the office address, and attempt
        // starts at 0; the test expects the job to deliver it to the office address.
        jdbcTemplate.update("INSERT INTO email (id, recipient_id, administration_email, sender, subject, body, last_attempt_date, attempt) "
                + "VALUES (nextval('email_sequence'), ?, ?, 'bridalio@localhost', ?, '<p>Hello</p>', now(), 0)", customerId, office, prefix);

        // quota queue: the owner's copy of the notification of a settlement that uses a quota of 10 up
        queueQuotaOwnerNotification();
    }

    @After
    public void switchSmtpOff() {
        configurationService.updateProperty(MAIL_SERVER_SMTP_ENABLED, false);
        smtp.stop();
    }

    @Test
    public void eachJobSendsItsQueuedEmailToItsRecipientAndEmptiesItsQueue() throws Exception {
        vaultEmailJob.sendEmails();
        quotaEmailJob.sendEmails();

        assertReceived(office, prefix, "<p>Hello</p>");
        // Subject and body are built from the quota's and the subject's names, and the remaining
        // amount 10 - 10 = 0.
        assertReceived(owner, "Quota Prints " + prefix + " used up by Subject " + prefix,
                "The quota Prints " + prefix + " of Subject " + prefix + " has been used up. Remaining amount: 0.");
        // After a successful send the rows are gone, so no attempt values match.
        assertEquals(emptyList(), attempts("email"));
        assertEquals(emptyList(), attempts("quota_email"));
    }

    @Test
    public void whileTheServerIsDownTheEmailsStayQueuedWithTheirAttemptCountRaised() {
        // Stopping GreenMail before the jobs run makes every send fail.
        smtp.stop();

        vaultEmailJob.sendEmails();
        quotaEmailJob.sendEmails();

        // Each queue keeps its one row, with attempt at 1 after a single failed run; the vault row
        // started at 0.
        assertEquals(singletonList(1), attempts("email"));
        assertEquals(singletonList(1), attempts("quota_email"));
    }

    private void assertReceived(String recipient, String subject, String body) throws Exception {
        MimeMessage[] messages = smtp.getReceivedMessagesForDomain(recipient);
        assertEquals(1, messages.length);
        assertEquals(subject, messages[0].getSubject());
        assertEquals(body, messages[0].getContent());
    }

    private List<Integer> attempts(String table) {
        // The table name is joined into the SQL, and only "email" and "quota_email" are passed;
        // both tables are matched on subject text containing the prefix.
        return jdbcTemplate.queryForList("SELECT attempt FROM " + table + " WHERE subject LIKE ?", Integer.class, "%" + prefix + "%");
    }

    private void queueQuotaOwnerNotification() {
        // Same setup as the quota engine test: a monthly quota of 10 whose guid is the prefix,
        // reached through one identifier named with the prefix, and a subject with counters.
        long identifierId = jdbcTemplate.queryForObject("SELECT nextval('quota_identifier_sequence')", Long.class);
        jdbcTemplate.update("INSERT INTO quota_identifier (id, name) VALUES (?, ?)", identifierId, prefix);
        jdbcTemplate.update("INSERT INTO quota (guid, name, value, period, state) VALUES (?, ?, 10, 'MONTHLY', 'ENABLED')", prefix, "Prints " + prefix);
        jdbcTemplate.update("INSERT INTO quota_quota_identifier (quota_guid, quota_identifier_id) VALUES (?, ?)", prefix, identifierId);
        quotaSubjectAdministrationService.createQuotaSubject(prefix, "Subject " + prefix, QuotaSubjectState.ENABLED,
                singleton(quotaAdministrationService.findQuotaByGuid(prefix)));
        quotaEngineService.createQuotaSubjectCounters(quotaSubjectAdministrationService.getByGuid(prefix));

        // notification.quota-owner-email, for this settlement only
        Object notifications = AopTestUtils.getUltimateTargetObject(notificationService);
        ReflectionTestUtils.setField(notifications, "quotaOwnerEmail", owner);
        try {
            Set<QuotaOperationRequest> selectors = singleton(QuotaOperationRequest.of(
                    IdentifierUtil.fromStringIdentifiers(singleton(prefix)), BigInteger.TEN));
            quotaEngineService.createReservation(prefix, "user-" + prefix, prefix, prefix + "-request", "Print job", selectors, Metadata.ypsGuiMetadata());
            quotaEngineService.settleReservation(prefix, selectors, "Printed", Metadata.ypsGuiMetadata());
        } finally {
            // The finally block puts the field back even when reserving or settling throws, so
            // other tests run without the owner address.
            ReflectionTestUtils.setField(notifications, "quotaOwnerEmail", "");
        }
    }
}
