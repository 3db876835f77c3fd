/*
 * Holds one queued e-mail with its recipient or administration address, sender, subject and body,
 * plus a count of send attempts and the date of the last one. The only mutators are the attempt
 * date setter and the counter increment; every other field is read-only from here.
 */
package com.bridalio.vault.domain.notification;

import com.bridalio.vault.domain.Customer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A queued e-mail. It goes to the recipient customer's address, or to the administration address when there is none.
 */
@Entity
@Table(name = "EMAIL")
public class Email {

    @Id
    @GeneratedValue(generator = "EMAIL_SEQUENCE")
    @SequenceGenerator(name = "EMAIL_SEQUENCE", sequenceName = "EMAIL_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "RECIPIENT_ID")
    private Customer recipient;

    @Column(name = "ADMINISTRATION_EMAIL")
    private String administrationEmail;

    @Column(name = "SENDER")
    private String sender;

    @Column(name = "SUBJECT")
    private String subject;

    /**
     * Allows up to 100000 characters, far above the JPA default column length of 255.
     */
    @Column(name = "BODY", length = 100000)
    private String body;

    @Column(name = "LAST_ATTEMPT_DATE")
    private DateTime lastAttemptDate;

    /**
     * Primitive, so it is zero for new rows and never null; incrementAttempt adds one per call.
     */
    @Column(name = "ATTEMPT")
    private int attempt;

    public Long getId() {
        return id;
    }

    public Customer getRecipient() {
        return recipient;
    }

    public String getAdministrationEmail() {
        return administrationEmail;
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

    public void setLastAttemptDate(DateTime lastAttemptDate) {
        this.lastAttemptDate = lastAttemptDate;
    }

    public void incrementAttempt() {
        attempt++;
    }

    @Override
    public String toString() {
        // Leaves out the body and recipient, so logging an e-mail does not print its content.
        return "Email{"
                + "id=" + id
                + ", sender='" + sender + '\''
                + ", subject='" + subject + '\''
                + ", attempt=" + attempt
                + '}';
    }
}
