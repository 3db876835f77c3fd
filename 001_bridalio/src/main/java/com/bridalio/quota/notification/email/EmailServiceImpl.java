/*
 * Delivers queued quota notification emails one per call: sendEmailBefore pulls the next due email
 * through EmailDao, resolves a recipient address, builds a UTF-8 HTML message and sends it over
 * SMTP. A sent email, or one with no resolvable address, is deleted from the queue; one whose
 * sending throws stays queued with its attempt count raised and its last attempt time set to now.
 * Each send builds a fresh mail sender from current configuration, so server settings are read per
 * send. Failures are reported through IncidentService rather than thrown.
 */
package com.bridalio.quota.notification.email;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.safeqencryptor.SafeQEncryptor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Properties;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
class EmailServiceImpl implements EmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailServiceImpl.class);

    private final ConfigurationService configuration;
    private final UserManagement userManagement;
    private final EmailDao emailDao;
    private final IncidentService incidentService;
    private final SafeQEncryptor safeQEncryptor;
    /**
     * Value of the mail.debug Spring property, passed through unchanged as the JavaMail
     * "mail.debug" setting.
     */
    private final String debugMode;

    @Autowired
    public EmailServiceImpl(ConfigurationService configuration,
                            UserManagement userManagement,
                            EmailDao emailDao,
                            IncidentService incidentService,
                            SafeQEncryptor safeQEncryptor,
                            @Value("${mail.debug}") String debugMode) {
        this.configuration = configuration;
        this.userManagement = userManagement;
        this.emailDao = emailDao;
        this.incidentService = incidentService;
        this.safeQEncryptor = safeQEncryptor;
        this.debugMode = debugMode;
    }

    /**
     * REQUIRES_NEW gives each call its own transaction, so the delete or attempt update for one
     * email commits independently of the caller and of other calls. Because every exception is
     * caught here, the transaction is not rolled back and the attempt update in the catch
     * persists. Example: if send throws for an email at attempt 2, the call returns false and the
     * email is stored with attempt 3 and lastAttemptDate now, so a later call with a time earlier
     * than that no longer picks it up.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<Boolean> sendEmailBefore(ZonedDateTime time) {
        QuotaEmail email = null;
        try {
            Optional<QuotaEmail> emailOptional = emailDao.findEmailBefore(time);
            if (!emailOptional.isPresent()) {
                LOGGER.debug("There are no more emails older than '{}'.", time);
                return Optional.empty();
            }
            email = emailOptional.get();

            String emailAddress = getRecipientsEmail(email.getSubjectGuid(), email.getRecipientEmail(),
                    email.getAdministratorEmail());
            // The blank-address path deletes the email rather than keeping it for another attempt,
            // raises a warning incident and returns false.
            if (StringUtils.isNotBlank(emailAddress)) {
                send(email, emailAddress);
                // The delete runs only after send returns, so an email whose send throws is not
                // removed here.
                emailDao.delete(email);
                LOGGER.debug("Email [{}] was sent and deleted.", email.getId());
                return Optional.of(true);
            } else {
                emailDao.delete(email);
                String shortDescription = "Missing recipient's email address";
                String longDescription = String.format("Email [%s] was not sent due to a missing email address." +
                        " Deleting email from unsent emails queue.", email);
                incidentService.warn(IncidentSource.NOTIFICATION, shortDescription, longDescription,
                        incidentService.generateErrorMessageUid());
                return Optional.of(false);
            }

        } catch (Exception e) {
            // email is still null here if the lookup itself threw; it is then only formatted into
            // the message and not updated.
            String longDescription = String.format("Email:%n%s %n Error:%n%s", email, e.getMessage());
            incidentService.error(IncidentSource.NOTIFICATION, "Email not sent because of an exception",
                    longDescription, incidentService.generateErrorMessageUid());
            if (email != null) {
                updateFailedEmail(email);
            }
            return Optional.of(false);
        }
    }

    private void send(QuotaEmail email, String emailAddress) throws MessagingException, GeneralSecurityException,
            UnsupportedEncodingException {
        JavaMailSender mailSender = createMailSenderInstance();
        MimeMessageHelper helper = emailMimeMessage(mailSender, email, emailAddress);
        mailSender.send(helper.getMimeMessage());
    }

    private MimeMessageHelper emailMimeMessage(JavaMailSender mailSender, QuotaEmail email, String emailAddress)
            throws MessagingException {
        MimeMessageHelper helper = new MimeMessageHelper(mailSender.createMimeMessage(), "UTF-8");
        helper.setTo(emailAddress);
        helper.setFrom(email.getSender());
        helper.setSubject(email.getSubject());
        // The true flag marks the body as HTML.
        helper.setText(email.getBody(), true);
        return helper;
    }

    /**
     * Reached only from the catch path; since the queue is read in ascending attempt order, this
     * email then falls behind emails with fewer attempts.
     */
    private void updateFailedEmail(QuotaEmail email) {
        email.setLastAttemptDate(ZonedDateTime.now());
        email.incrementAttempt();
        emailDao.update(email);
    }

    private JavaMailSender createMailSenderInstance() throws GeneralSecurityException, UnsupportedEncodingException {
        JavaMailSenderImpl impl = new JavaMailSenderImpl();

        impl.setHost(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_ADDRESS));
        // A non-numeric port throws NumberFormatException, which sendEmailBefore catches and
        // records as a failed attempt.
        impl.setPort(Integer.parseInt(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_PORT)));

        // Username and decoded password are set only when authentication is on; the same flag is
        // also written as mail.smtp.auth below.
        if (configuration.getProperty(ConfigurationProperties.MAIL_SERVER_AUTH)) {
            impl.setUsername(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_USERNAME));
            impl.setPassword(getMailServerPassword());
        }

        impl.setDefaultEncoding("UTF-8");

        Properties javaMailProperties = new Properties();
        javaMailProperties.setProperty("mail.debug", debugMode);
        javaMailProperties.setProperty("mail.smtp.auth",
                configuration.getProperty(ConfigurationProperties.MAIL_SERVER_AUTH).toString());
        javaMailProperties.setProperty("mail.smtp.starttls.enable",
                configuration.getProperty(ConfigurationProperties.MAIL_SERVER_STARTTLS).toString());
        javaMailProperties.setProperty("mail.smtp.quitwait",
                configuration.getProperty(ConfigurationProperties.MAIL_SERVER_SMTP_QUITWAIT).toString());
        javaMailProperties.setProperty("mail.transport.protocol",
                configuration.getProperty(ConfigurationProperties.MAIL_TRANSPORT_PROTOCOL));

        impl.setJavaMailProperties(javaMailProperties);

        return impl;
    }

    /**
     * Picks the address in priority order: explicit recipient, then the email of the user looked
     * up by subject guid, then the administrator address. A guid whose user is missing yields ""
     * without falling back to the administrator address, which leads to deletion with a warning.
     * Example: recipient blank, guid set, no such user gives "".
     */
    private String getRecipientsEmail(String subjectGuid, String specificEmail, String administrationEmail) {
        if (StringUtils.isNotBlank(specificEmail)) {
            return specificEmail;
        } else if (StringUtils.isNotBlank(subjectGuid)) {
            User user = userManagement.getUserById(subjectGuid);
            return user != null ? user.getEmail() : "";
        } else {
            return administrationEmail;
        }
    }

    /**
     * The stored password is decoded by SafeQEncryptor; its checked exceptions propagate to the
     * catch in sendEmailBefore.
     */
    private String getMailServerPassword() throws GeneralSecurityException, UnsupportedEncodingException {
        return safeQEncryptor.decode(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_PASSWORD));
    }
}
