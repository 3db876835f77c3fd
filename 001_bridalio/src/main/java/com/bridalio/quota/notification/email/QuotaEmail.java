/*
 * Persistent record of a quota notification e-mail waiting to be sent. The static factory of fills
 * every addressing and content field once, and nothing afterwards changes them. Only the delivery
 * bookkeeping moves on later: lastAttemptDate through its setter and attempt through
 * incrementAttempt. The body is mapped with the text type, so it is not held to the length of an
 * ordinary string column.
 */
package com.bridalio.quota.notification.email;

import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A queued quota notification e-mail.
 */
@Entity
@Table(name = "QUOTA_EMAIL")
public class QuotaEmail {

    /**
     * Null until the entity is persisted, when the sequence supplies it; toString prints null
     * before then.
     */
    @Id
    @GeneratedValue(generator = "QUOTA_EMAIL_SEQUENCE")
    @SequenceGenerator(name = "QUOTA_EMAIL_SEQUENCE", sequenceName = "QUOTA_EMAIL_SEQUENCE")
    private Long id;

    @Column(name = "SUBJECT_GUID")
    private String subjectGuid;

    @Column(name = "RECIPIENT_EMAIL")
    private String recipientEmail;

    @Column(name = "ADMINISTRATOR_EMAIL")
    private String administratorEmail;

    @Column(name = "SENDER")
    private String sender;

    @Column(name = "SUBJECT")
    private String subject;

    @Column(name = "BODY")
    @Type(type = "text")
    private String body;

    @Column(name = "LAST_ATTEMPT_DATE")
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime lastAttemptDate;

    /**
     * Starts at 0 on creation and is only raised by incrementAttempt, with no upper bound in this
     * class.
     */
    @Column(name = "ATTEMPT")
    private int attempt;

    /**
     * No-argument constructor kept for JPA; application code builds instances through of.
     */
    protected QuotaEmail() {
    }

    /**
     * An e-mail to the given address, else to the user of the subject, else to the administrator's address; it is
     * due at once.
     */
    public static QuotaEmail of(String subjectGuid, String recipientEmail, String administratorEmail, String sender,
                                String subject, String body) {
        QuotaEmail email = new QuotaEmail();
        email.subjectGuid = subjectGuid;
        email.recipientEmail = recipientEmail;
        email.administratorEmail = administratorEmail;
        email.sender = sender;
        email.subject = subject;
        email.body = body;
        // The creation instant doubles as the first attempt stamp, taken from the system clock in
        // its default zone.
        email.lastAttemptDate = ZonedDateTime.now();
        return email;
    }

    public Long getId() {
        return id;
    }

    public String getSubjectGuid() {
        return subjectGuid;
    }

    public String getRecipientEmail() {
        return recipientEmail;
    }

    public String getAdministratorEmail() {
        return administratorEmail;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public void setLastAttemptDate(ZonedDateTime lastAttemptDate) {
        this.lastAttemptDate = lastAttemptDate;
    }

    public void incrementAttempt() {
        attempt++;
    }

    @Override
    public String toString() {
        // The body is left out, so a logged e-mail shows its addressing and retry state but not
        // its text.
        return String.format("[id:%s, subjectGuid:%s, recipientEmail:%s, administratorEmail:%s, sender:%s, subject:%s, "
                        + "attempt:%s, lastAttemptDate:%s]", id, subjectGuid, recipientEmail, administratorEmail, sender,
                subject, attempt, lastAttemptDate);
    }
}
