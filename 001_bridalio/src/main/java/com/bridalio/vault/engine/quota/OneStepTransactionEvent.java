/*
 * Stores a one-step transaction as a settlement audit event, reusing every column of
 * SettleReservationAuditEvent and keeping the transaction id in its reservation id column.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import javax.persistence.Entity;

/**
 * Entity to record one step transaction.
 */
@Entity
public class OneStepTransactionEvent extends SettleReservationAuditEvent {
    /**
     * Copies the subject's GUID and creation date into their own fields because the quotaSubject
     * association is not inserted.
     */
    static OneStepTransactionEvent of(QuotaSubject quotaSubject, String userId, String transactionId, QuotaOperationAuditPayload payload, String description) {
        OneStepTransactionEvent oneStep = new OneStepTransactionEvent();
        oneStep.setQuotaSubject(quotaSubject);
        oneStep.setQuotaSubjectGuid(quotaSubject.getGuid());
        oneStep.setQuotaSubjectCreationDate(quotaSubject.getCreationDate());
        oneStep.setReservationId(transactionId);
        oneStep.setPayload(payload);
        oneStep.setDescription(description);
        oneStep.setUserId(userId);
        return oneStep;
    }
}
