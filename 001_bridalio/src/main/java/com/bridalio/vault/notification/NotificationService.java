package com.bridalio.vault.notification;

import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.vault.engine.quota.QuotaOperationRequest;

import java.util.Set;

/**
 * Schedules the notifications caused by quota consumption.
 */
public interface NotificationService {

    /**
     * Schedules a notification for the quota subject if the consumption makes some of its quotas reach a threshold.
     *
     * @param quotaSubject quota subject whose quotas were consumed
     * @param selectors    the consumed amounts
     */
    void scheduleQuotaThresholdNotification(QuotaSubject quotaSubject, Set<QuotaOperationRequest> selectors);

    /**
     * Schedules a notification for the owner of the quotas if the consumption makes some of them reach a threshold.
     *
     * @param quotaSubject quota subject whose quotas were consumed
     * @param selectors    the consumed amounts
     */
    void scheduleQuotaThresholdOwnerNotification(QuotaSubject quotaSubject, Set<QuotaOperationRequest> selectors);
}
