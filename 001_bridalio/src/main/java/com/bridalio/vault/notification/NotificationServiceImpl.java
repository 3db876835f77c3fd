/*
 * Queues e-mails about used-up quotas after a consumption has been counted: one kind goes to the
 * quota subject and, when an owner address is configured, another to the quota owner. Both public
 * methods run findCrossedQuotas, which adds up the requested amounts per matched quota and
 * compares each counter before and after. They then save one QuotaEmail per crossed quota through
 * EmailDao, and nothing is sent here. The class-level @Transactional applies to each call, and the
 * two methods compute the crossed quotas independently.
 */
package com.bridalio.vault.notification;

import com.bridalio.quota.notification.email.EmailDao;
import com.bridalio.quota.notification.email.QuotaEmail;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.util.QuotaUtil;
import com.bridalio.vault.engine.quota.QuotaConsumptionCounter;
import com.bridalio.vault.engine.quota.QuotaOperationRequest;
import com.bridalio.vault.quota.Quota;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The threshold of a quota is its end: a notification is queued when a consumption takes the remaining amount
 * (quota value + increase - consumption) from above zero to zero or below.
 */
@Service
@Transactional
class NotificationServiceImpl implements NotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationServiceImpl.class);

    @Autowired
    private NotificationDao notificationDao;

    @Autowired
    private EmailDao emailDao;

    /**
     * Sender address from notification.sender, used for every queued e-mail.
     */
    @Value("${notification.sender}")
    private String sender;

    @Value("${notification.quota-owner-email}")
    private String quotaOwnerEmail;

    @Override
    public void scheduleQuotaThresholdNotification(QuotaSubject quotaSubject, Set<QuotaOperationRequest> selectors) {
        // the e-mail goes to the address of the subject's user, which the sending job looks up
        findCrossedQuotas(quotaSubject, selectors).forEach((quota, remaining) -> {
            emailDao.save(QuotaEmail.of(quotaSubject.getGuid(), null, null, sender,
                    String.format("Quota %s used up", quota.getName()),
                    String.format("Your quota %s has been used up. Remaining amount: %s.", quota.getName(),
                            remaining)));
            LOGGER.info("Queued notification of used up quota [{}] for quota subject [{}].", quota.getGuid(),
                    quotaSubject);
        });
    }

    @Override
    public void scheduleQuotaThresholdOwnerNotification(QuotaSubject quotaSubject,
                                                        Set<QuotaOperationRequest> selectors) {
        // An empty or whitespace-only owner address turns the owner notifications off.
        if (StringUtils.isBlank(quotaOwnerEmail)) {
            return;
        }

        findCrossedQuotas(quotaSubject, selectors).forEach((quota, remaining) -> {
            emailDao.save(QuotaEmail.of(null, null, quotaOwnerEmail, sender,
                    String.format("Quota %s used up by %s", quota.getName(), quotaSubject.getName()),
                    String.format("The quota %s of %s has been used up. Remaining amount: %s.", quota.getName(),
                            quotaSubject.getName(), remaining)));
            LOGGER.info("Queued owner notification of used up quota [{}] for quota subject [{}].", quota.getGuid(),
                    quotaSubject);
        });
    }

    /**
     * The quotas whose threshold this consumption crossed (it is already counted in their counters), with their
     * remaining amount.
     */
    private Map<Quota, BigInteger> findCrossedQuotas(QuotaSubject quotaSubject,
                                                     Set<QuotaOperationRequest> selectors) {
        // A quota matched by several requests gets their values added: requests of 3 and 4 that
        // both select quota Q give Q an amount of 7.
        Map<Quota, BigInteger> consumed = new HashMap<>();
        for (QuotaOperationRequest selector : selectors) {
            for (Quota quota : QuotaUtil.findMatching(quotaSubject, selector.getSelector())) {
                consumed.merge(quota, selector.getValue(), BigInteger::add);
            }
        }

        Map<Quota, BigInteger> crossedQuotas = new HashMap<>();
        consumed.forEach((quota, amount) -> {
            QuotaConsumptionCounter counter = notificationDao.findCounter(quotaSubject, quota.getGuid());
            // The counter already includes this consumption, so this is the amount left after it,
            // and remaining plus amount is what was left before.
            BigInteger remaining = quota.getValue().add(counter.getQuotaIncrease()).subtract(counter.getConsumption());
            // With value 100, no increase, consumption 105 and amount 10, remaining is -5 and
            // before it was 5, so the quota is reported. With consumption 110 and amount 5, before
            // was -5, so nothing is reported.
            if (remaining.signum() <= 0 && remaining.add(amount).signum() > 0) {
                crossedQuotas.put(quota, remaining);
            }
        });
        return crossedQuotas;
    }
}
