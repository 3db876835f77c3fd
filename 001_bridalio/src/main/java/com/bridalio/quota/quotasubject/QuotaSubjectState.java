/*
 * Lifecycle states of a quota subject; QuotaSubject.remove sets REMOVED.
 */
package com.bridalio.quota.quotasubject;

public enum QuotaSubjectState {
    ENABLED,
    DISABLED,
    REMOVED
}
