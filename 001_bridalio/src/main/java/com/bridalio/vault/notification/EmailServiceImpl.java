/*
 * Sends stored e-mails one at a time. sendEmailBefore asks EmailDao for the due e-mail with the
 * fewest attempts and works out its address. It then sends the e-mail through a JavaMail sender
 * built from configuration and deletes the stored row. An e-mail with no address is deleted and a
 * warning incident is raised. Any exception raises an error incident and stamps the e-mail's
 * attempt date and count, so it stays queued. An empty Optional means nothing qualified; true
 * means sent and false means skipped or failed.
 */
package com.bridalio.vault.notification;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.notification.Email;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.safeqencryptor.SafeQEncryptor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.Properties;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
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

/**
 * Public methods run in a transaction by default; sendEmailBefore overrides this with
 * REQUIRES_NEW.
 */
@Service
@Transactional
public class EmailServiceImpl implements EmailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailServiceImpl.class);

    private ConfigurationService configuration;
    private UserManagement userManagement;
    private EmailDao emailDao;
    private SafeQEncryptor safeQEncryptor;
    private IncidentService incidentService;

    /**
     * Passed unchanged as the JavaMail mail.debug property. It must be non-null by send time,
     * because Properties rejects null values; a null would surface as an exception caught in
     * sendEmailBefore.
     */
    private String debugMode;

    @Autowired
    public EmailServiceImpl(ConfigurationService configuration, UserManagement userManagement, EmailDao emailDao, SafeQEncryptor safeQEncryptor,
            IncidentService incidentService) {
        this.configuration = configuration;
        this.userManagement = userManagement;
        this.emailDao = emailDao;
        this.safeQEncryptor = safeQEncryptor;
        this.incidentService = incidentService;
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the delete or attempt update for this one
     * e-mail commits on its own when the method returns.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Optional<Boolean> sendEmailBefore(DateTime time) {
        Optional<Email> emailOptional;
        // Stays null if the lookup itself throws, which lets the catch block skip the attempt
        // update.
        Email email = null;
        try {
            emailOptional = emailDao.findEmailBefore(time);
            if (!emailOptional.isPresent()) {
                LOGGER.debug("There are no more emails older than '{}'.", time);
                return Optional.empty();
            }

            email = emailOptional.get();
            // The address is resolved here only to choose between sending and discarding;
            // emailMimeMessage resolves it again, which queries userManagement a second time.
            String emailAddress = getRecipientsEmail(email.getRecipient(), email.getAdministrationEmail());

            if (StringUtils.isNotBlank(emailAddress)) {
                // Sending comes before deleting, so a send failure skips the delete and the row
                // stays queued. An exception thrown after a successful send, for example by
                // delete, also ends in the catch block and increments the attempt.
                send(email);
                emailDao.delete(email);
                LOGGER.debug("Email [{}] was successfully sent and deleted.", email.getId());
                return Optional.of(true);
            }

            // cannot send anything to empty email address
            emailDao.delete(email);
            // A blank address is treated as final: the e-mail is already deleted, and the incident
            // text records its toString output.
            String shortDescription = "Missing recipient's email address";
            String longDescription = String.format("Email [%s] was not sent due to a missing email address. Deleting email from unsent emails queue.",
                    email);
            incidentService.warn(IncidentSource.NOTIFICATION, shortDescription, longDescription, incidentService.generateErrorMessageUid());
            return Optional.of(false);

        } catch (Exception e) {
            // report an incident instead of throwing the exception
            String longDescription = String.format("Email:%n%s %n Error:%n%s", email, e.getMessage());
            // Both the e-mail and the exception message may print as null here, when the lookup
            // failed or the exception carries no message.
            incidentService.error(IncidentSource.NOTIFICATION, "Email not sent because of an exception", longDescription,
                    incidentService.generateErrorMessageUid());
            if (email != null) {
                updateFailedEmail(email);
            }
            // The same false is returned as for a missing address, so callers cannot tell a skip
            // from a failure.
            return Optional.of(false);
        }
    }

    /**
     * Allows to set debug mode on or off
     *
     * @param debugMode debug mode
     */
    @Value("${mail.debug}")
    public void setDebugMode(String debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Returns a debug mode which allows to set debug mode on or off
     *
     * @return the debug mode
     */
    public String getDebugMode() {
        return this.debugMode;
    }

    /**
     * A new sender is built for every e-mail, so server settings and the decoded password are read
     * from configuration again on each call.
     */
    private void send(Email email) throws MessagingException, GeneralSecurityException, UnsupportedEncodingException {
        JavaMailSender mailSender = createMailSenderInstance();
        MimeMessageHelper helper = emailMimeMessage(mailSender, email);
        mailSender.send(helper.getMimeMessage());
    }

    private MimeMessageHelper emailMimeMessage(JavaMailSender mailSender, Email email) throws MessagingException {
        MimeMessageHelper helper = new MimeMessageHelper(mailSender.createMimeMessage(), "UTF-8");
        helper.setTo(getRecipientsEmail(email.getRecipient(), email.getAdministrationEmail()));
        helper.setFrom(email.getSender());
        helper.setSubject(email.getSubject());
        // The true flag sends the body as HTML rather than plain text.
        helper.setText(email.getBody(), true);
        return helper;
    }

    /**
     * Prefers the e-mail of the user found by the recipient's GUID. It falls back to
     * administrationEmail when the recipient is null, no user is found, or the user's e-mail is
     * blank. For example, a user with e-mail "" yields the admin address. The result can itself be
     * blank or null.
     */
    private String getRecipientsEmail(Customer recipient, String administrationEmail) {
        if (recipient != null) {
            User user;
            user = userManagement.getUserById(recipient.getGuid());
            if (user != null && StringUtils.isNotBlank(user.getEmail())) {
                return user.getEmail();
            }
        }
        return administrationEmail;
    }

    /**
     * findEmailBefore keeps only rows with lastAttemptDate at or before the given time and orders
     * them by attempt ascending. So this e-mail is skipped until the passed time reaches now, and
     * after that it yields to e-mails with fewer attempts.
     */
    private void updateFailedEmail(Email email) {
        email.setLastAttemptDate(DateTime.now());
        email.incrementAttempt();
        emailDao.update(email);
    }

    private JavaMailSender createMailSenderInstance() throws GeneralSecurityException, UnsupportedEncodingException {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        mailSender.setHost(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_ADDRESS));
        // A non-numeric port makes parseInt throw NumberFormatException, which sendEmailBefore's
        // catch turns into an error incident.
        mailSender.setPort(Integer.parseInt(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_PORT)));
        // Credentials are set only when authentication is on; the same flag is also copied into
        // mail.smtp.auth below.
        if (configuration.getProperty(ConfigurationProperties.MAIL_SERVER_AUTH)) {
            mailSender.setUsername(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_USERNAME));
            mailSender.setPassword(getMailServerPassword());
        }
        mailSender.setDefaultEncoding("UTF-8");
        Properties javaMailProperties = new Properties();
        javaMailProperties.setProperty("mail.debug", this.debugMode);
        javaMailProperties.setProperty("mail.smtp.auth", Boolean.toString(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_AUTH)));
        javaMailProperties.setProperty("mail.smtp.starttls.enable",
                Boolean.toString(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_STARTTLS)));
        javaMailProperties.setProperty("mail.smtp.quitwait",
                Boolean.toString(configuration.getProperty(ConfigurationProperties.MAIL_SERVER_SMTP_QUITWAIT)));
        javaMailProperties.setProperty("mail.transport.protocol", configuration.getProperty(ConfigurationProperties.MAIL_TRANSPORT_PROTOCOL));
        mailSender.setJavaMailProperties(javaMailProperties);
        return mailSender;
    }

    /**
     * The configured password is stored encoded and is decoded on every send; decoding errors
     * propagate to sendEmailBefore's catch.
     */
    private String getMailServerPassword() throws GeneralSecurityException, UnsupportedEncodingException {
        String password = configuration.getProperty(ConfigurationProperties.MAIL_SERVER_PASSWORD);
        return safeQEncryptor.decode(password);
    }
}
