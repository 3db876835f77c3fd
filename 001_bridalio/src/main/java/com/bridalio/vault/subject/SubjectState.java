/*
 * Possible states of a subject, from enabled through to removed.
 */
package com.bridalio.vault.subject;

public enum SubjectState {
    ENABLED,
    DISABLED,
    REMOVED
}
