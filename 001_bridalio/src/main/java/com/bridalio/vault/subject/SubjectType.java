/*
 * Kinds of subject; SHARED is the only kind defined here.
 */
package com.bridalio.vault.subject;

public enum SubjectType {
    SHARED
}
