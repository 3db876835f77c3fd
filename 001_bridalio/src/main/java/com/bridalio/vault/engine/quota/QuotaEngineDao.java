package com.bridalio.vault.engine.quota;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectState;
import com.bridalio.vault.quota.Quota;

import java.math.BigInteger;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.LockOptions;

/**
 * Class for quota interaction with database.
 */
class QuotaEngineDao extends AbstractDao {

    /**
     * Method for obtaining a quota reservation.
     */
    QuotaReservation findQuotaReservation(String reservationId) {
        // uniqueResult returns null when no reservation has this id and throws if more than one
        // does.
        return (QuotaReservation) getSession().createQuery("from QuotaReservation where reservationId = :reservationId").setString("reservationId", reservationId).uniqueResult();
    }

    /**
     * Method for obtaining reservation records of reservation.
     */
    List<ReservationRecord> findReservationRecords(String reservationId) {
        return (List<ReservationRecord>) getSession().createQuery("from ReservationRecord where reservationId = :reservationId").setString("reservationId", reservationId).list();
    }

    /**
     * Method for obtaining a sum of reserved quantities of quota.
     *
     * @return the sum or null, if no reservations
     */
    BigInteger getReservedSum(String counterGuid) {
        // SUM over zero matching rows yields null, not zero, so callers must handle null.
        return (BigInteger) getSession().createQuery("select sum(resRecord.reservedValue) from ReservationRecord resRecord where counterGuid = :counterGuid")
                .setString("counterGuid", counterGuid).uniqueResult();
    }

    /**
     * Method for deleting reservation records.
     */
    void deleteReservationRecordsOfReservation(String reservationId) {
        getSession().createQuery("delete from ReservationRecord where reservationId = :reservationId").setString("reservationId", reservationId).executeUpdate();
    }

    /**
     * Delete reservations, which were created before certain date-time, together with their reservation records.
     *
     * @param dateTime date-time to use reservations for deletion
     * @return number of deleted reservations
     */
    long deleteReservationsWithRecordsCreatedBefore(ZonedDateTime dateTime) {
        // first delete all reservation records with reservation created before given date time
        getSession().createQuery("delete from ReservationRecord where reservationId in (select reservationId from QuotaReservation where creationDate < :date)")
                .setParameter("date", dateTime)
                .executeUpdate();
        // then delete all reservations created before given date time
        return getSession().createQuery("delete from QuotaReservation where creationDate < :date")
                .setParameter("date", dateTime)
                .executeUpdate();
    }

    /**
     * Method for counting reservation records of given reservation and request.
     */
    Long countReservationRecords(String reservationId, String requestId) {
        // count(*) always yields a Long, so the result is zero rather than null when nothing
        // matches.
        return (Long) getSession().createQuery("select count(*) from ReservationRecord where reservationId = :reservationId and requestId = :requestId")
                .setString("reservationId", reservationId).setString("requestId", requestId).uniqueResult();
    }

    /**
     * Deletes all reservation records for given reservation id and request id.
     */
    void deleteReservationRecord(String reservationId, String requestId) {
        getSession().createQuery("delete from ReservationRecord where reservationId = :reservationId and requestId = :requestId")
                .setString("reservationId", reservationId).setString("requestId", requestId).executeUpdate();
    }

    /**
     * Obtain CreateReservationAuditEvent by reservation and request id.
     *
     * @param reservationId reservation id
     * @param requestId     request id
     * @return CreateReservationAuditEvent or null if not found
     */
    CreateReservationAuditEvent findCreateReservationEvent(String reservationId, String requestId) {
        // uniqueResult throws if the reservation and request pair matches more than one event.
        return (CreateReservationAuditEvent) getSession().createQuery("from CreateReservationAuditEvent where reservationId = :reservationId and requestId = :requestId")
                .setString("reservationId", reservationId).setString("requestId", requestId).uniqueResult();
    }


    /**
     * Obtain IncrementReservationAuditEvent by reservation and request id.
     */
    IncrementReservationAuditEvent findIncrementReservationEvent(String reservationId, String requestId) {
        return (IncrementReservationAuditEvent) getSession().createQuery("from IncrementReservationAuditEvent where reservationId = :reservationId and requestId = :requestId")
                .setString("reservationId", reservationId).setString("requestId", requestId).uniqueResult();
    }

    /**
     * Obtain CancelReservationAuditEvent by reservation id.
     *
     * @param reservationId reservation id
     * @return CancelReservationAuditEvent or null if not found
     */
    CancelReservationAuditEvent findCancelReservationEvent(String reservationId) {
        // Only one cancel event per reservation is expected here; a second match makes
        // uniqueResult throw.
        return (CancelReservationAuditEvent) getSession().createQuery("from CancelReservationAuditEvent where reservationId = :reservationId")
                .setString("reservationId", reservationId).uniqueResult();
    }

    /**
     * Obtain IncreaseRemainingQuotaAuditEvent by request id.
     */
    IncreaseRemainingQuotaAuditEvent findIncreaseRemainingQuotaAuditEvent(String requestId) {
        return (IncreaseRemainingQuotaAuditEvent) getSession().createQuery("from IncreaseRemainingQuotaAuditEvent where requestId = :requestId")
                .setString("requestId", requestId).uniqueResult();
    }

    /**
     * Obtain SettleReservationAuditEvent by reservation id.
     */
    SettleReservationAuditEvent findSettleReservationEvent(String reservationId) {
        // The query is polymorphic, so it also matches OneStepTransactionEvent rows, which
        // subclass this entity and keep the transaction id in reservationId.
        return (SettleReservationAuditEvent) getSession().createQuery("from SettleReservationAuditEvent where reservationId = :reservationId")
                .setString("reservationId", reservationId).uniqueResult();
    }

    /**
     * Obtain CancelReservationRecordAuditEvent by reservation and request id.
     */
    CancelReservationRecordAuditEvent findCancelReservationRecordEvent(String reservationId, String requestId) {
        return (CancelReservationRecordAuditEvent) getSession().createQuery("from CancelReservationRecordAuditEvent where reservationId = :reservationId and requestId = :requestId")
                .setString("reservationId", reservationId).setString("requestId", requestId).uniqueResult();
    }

    /**
     * Method for obtaining counter by reservation subject and quota UUID.
     */
    QuotaConsumptionCounter findCounter(QuotaSubject quotaSubject, String quotaGuid) {
        // Returns null when the subject has no counter for this quota.
        return (QuotaConsumptionCounter) getSession().createQuery("from QuotaConsumptionCounter where quotaGuid = :quotaGuid and quotaSubject = :quotaSubject")
                .setString("quotaGuid", quotaGuid).setParameter("quotaSubject", quotaSubject).uniqueResult();
    }

    /**
     * Method for obtaining a list of quota counters by quota's UUID.
     */
    List<QuotaConsumptionCounter> findQuotaCounters(String quotaGuid) {
        return (List<QuotaConsumptionCounter>) getSession().createQuery("from QuotaConsumptionCounter where quotaGuid = :quotaGuid").setString("quotaGuid", quotaGuid).list();
    }

    /**
     * Method for obtaining quota according to counter.
     *
     * @param counterGuid ID of counter which is not used for obtaining consumption, but for obtaining quota according to counter
     * @return quota or null, if no quota found
     */
    Quota findQuotaForCounter(String counterGuid) {
        // Implicit join on quotaGuid. It returns null if the counter or its quota is absent, and
        // the quota's state is not filtered here.
        return (Quota) getSession().createQuery("select q from Quota q, QuotaConsumptionCounter c where q.guid = c.quotaGuid and c.guid = :counterGuid")
                .setString("counterGuid", counterGuid).uniqueResult();
    }

    /**
     * Method for obtaining counters for update, locking the selected rows.
     */
    List<QuotaConsumptionCounter> findForUpdate(QuotaSubject quotaSubject, List<String> quotasToConsume) {
        // LockOptions.UPGRADE takes a pessimistic write lock on the selected counter rows until
        // the transaction ends, so concurrent consumers of the same counters run one after
        // another.
        return (List<QuotaConsumptionCounter>) getSession().createQuery("from QuotaConsumptionCounter where quotaGuid in :quotaGuids and quotaSubject = :quotaSubject")
                .setParameterList("quotaGuids", quotasToConsume).setParameter("quotaSubject", quotaSubject).setLockOptions(LockOptions.UPGRADE).list();
    }

    /**
     * Method for obtaining a quota subject with GUID set.
     */
    QuotaSubject findNonRemovedQuotaSubject(String quotaSubjectGuid) {
        // Subjects in REMOVED state count as absent, so null is returned for them.
        return (QuotaSubject) getSession().createQuery("from QuotaSubject where guid = :guid and state != :state").setString("guid", quotaSubjectGuid).setParameter("state", QuotaSubjectState.REMOVED).uniqueResult();
    }

    /**
     * Method for obtaining an active quota by GUID.
     */
    Quota findQuotaByGuid(String quotaGuid) {
        // Here the state is compared against the literal 'REMOVED', while the subject queries bind
        // the enum as a parameter.
        return (Quota) getSession().createQuery("from Quota where guid = :guid and state != 'REMOVED'").setString("guid", quotaGuid).uniqueResult();
    }


    /**
     * Method for obtaining a quota subject with GUID set.
     */
    QuotaSubject findQuotaSubjectByGuid(String guid) {
        // Uses the same filter as findNonRemovedQuotaSubject, so a REMOVED subject yields null.
        return (QuotaSubject) getSession().createQuery("from QuotaSubject where guid = :guid and state != :state").setString("guid", guid).setParameter("state", QuotaSubjectState.REMOVED).uniqueResult();
    }

    /**
     * Method for removing all counters associated with given quota subject.
     *
     * @param quotaSubjectGuid the quota subject
     */
    void removeAllQuotaSubjectCounters(String quotaSubjectGuid) {
        // A bulk HQL delete skips the session cache, so counters already loaded in this session
        // are not updated and still look present.
        getSession().createQuery("delete QuotaConsumptionCounter where quotaSubject.quotaSubjectId.guid = :quotaSubjectGuid")
                .setString("quotaSubjectGuid", quotaSubjectGuid)
                .executeUpdate();
    }

    /**
     * Method for removing all counters associated with given quota subjects.
     *
     * @param quotaSubjects quota subjects whose counters are removed; nothing is done for null or empty list
     */
    public void removeAllQuotaSubjectsCounters(List<QuotaSubject> quotaSubjects) {
        // The guard means a null or empty list issues no query, which also avoids an empty IN
        // list.
        if (quotaSubjects != null && !quotaSubjects.isEmpty()) {
            List<String> quotaSubjectGuids = quotaSubjects.stream()
                    .map(QuotaSubject::getGuid)
                    .collect(Collectors.toList());

            getSession().createQuery("delete QuotaConsumptionCounter where quotaSubject.quotaSubjectId.guid in (:quotaSubjectGuids)")
                    .setParameterList("quotaSubjectGuids", quotaSubjectGuids)
                    .executeUpdate();
        }
    }

    /**
     * Filter SettleReservationAuditEvents for a specific quota subject.
     *
     * @param quotaSubjectGuid GUID of quota subject
     * @param page page
     * @param pageSize page size
     * @return List of {@link SettleReservationAuditEvent}, each of which is connected to the requested {@link QuotaSubject}
     */
    List<SettleReservationAuditEvent> filterSettlementEvents(String quotaSubjectGuid, int page, int pageSize) {
        // page is 1-based: page 1 starts at offset 0, and page 3 with pageSize 20 returns rows 40
        // to 59. Ordering by id keeps pages stable, and one-step events are included.
        return (List<SettleReservationAuditEvent>) getSession().createQuery("from SettleReservationAuditEvent where quotaSubject.quotaSubjectId.guid = :quotaSubjectGuid order by id")
                .setParameter("quotaSubjectGuid", quotaSubjectGuid)
                .setFirstResult((page - 1) * pageSize)
                .setMaxResults(pageSize)
                .list();
    }

    /**
     * Method for obtaining a quota one step transaction event.
     */
    OneStepTransactionEvent findOneStepTransactionEvent(String transactionId) {
        // uniqueResult throws if two one-step events share this transaction id.
        return (OneStepTransactionEvent) getSession().createQuery("from OneStepTransactionEvent where reservationId = :transactionId").setString("transactionId", transactionId).uniqueResult();
    }

    /**
     * Method for obtaining quota audit events for a given transaction id.
     */
    List<QuotaAuditEvent> findAuditEvents(String transactionId) {
        // Polymorphic over the audit event subclasses; returns an empty list when nothing matches.
        return (List<QuotaAuditEvent>) getSession().createQuery("from QuotaAuditEvent where reservationId = :transactionId").setString("transactionId", transactionId).list();
    }
}
