/*
 * Declares a single operation for sending one queued e-mail that is due by a given time.
 */
package com.bridalio.vault.notification;

import java.util.Optional;

import org.joda.time.DateTime;

public interface EmailService {

    Optional<Boolean> sendEmailBefore(DateTime time);
}
