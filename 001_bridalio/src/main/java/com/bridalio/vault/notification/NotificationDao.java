/*
 * Repository giving the notification service the consumption counter of one quota for one quota
 * subject.
 */
package com.bridalio.vault.notification;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.vault.engine.quota.QuotaConsumptionCounter;

import org.springframework.stereotype.Repository;

@Repository
class NotificationDao extends AbstractDao {

    QuotaConsumptionCounter findCounter(QuotaSubject quotaSubject, String quotaGuid) {
        // uniqueResult returns null when no counter matches and throws when more than one does.
        return getSession().createQuery("from QuotaConsumptionCounter where quotaGuid = :quotaGuid "
                + "and quotaSubject = :quotaSubject", QuotaConsumptionCounter.class)
                .setParameter("quotaGuid", quotaGuid)
                .setParameter("quotaSubject", quotaSubject)
                .uniqueResult();
    }
}
