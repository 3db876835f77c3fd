package com.bridalio.quota.notification.email;

import java.time.ZonedDateTime;
import java.util.Optional;

/**
 * Sends queued emails one per call. Each call handles at most one email.
 */
public interface EmailService {
    /**
     * Sends one queued email whose last attempt is not later than the given time.
     *
     * @param specificTime the latest last attempt time of the email to send
     * @return empty optional when no email was found, true when email was sent successfully, false when email was not
     * sent
     */
    Optional<Boolean> sendEmailBefore(ZonedDateTime specificTime);
}
