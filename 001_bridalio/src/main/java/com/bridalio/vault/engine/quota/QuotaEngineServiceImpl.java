/*
 * Runs the quota engine for subjects: reservations that are created, incremented, settled into
 * consumption counters or cancelled, plus one-step transactions that consume straight away and
 * quota increases on a single counter. Each mutating operation first runs a validate method that
 * looks for earlier cancel, settle or one-step audit events under the same id. It then runs an
 * idempotency check that compares the stored audit event with the request; a match returns a
 * duplicate or ok result, and a difference throws IllegalIdempotencyException. Reserved amounts
 * live as ReservationRecord rows per counter, and their sum reduces remaining quota until
 * settlement or cancellation deletes them. Counters are created on demand by getCounter, and all
 * persistence goes through QuotaEngineDao.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.appinfrastructure.scheduling.schedulingperiod.SchedulingPeriod;
import com.bridalio.appinfrastructure.scheduling.util.TriggerUtil;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectState;
import com.bridalio.quota.shared.GuidGenerator;
import com.bridalio.quota.shared.Identifier;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.quota.shared.exception.EntityNotFoundException;
import com.bridalio.quota.shared.exception.ErrorMessageKey;
import com.bridalio.quota.shared.exception.IllegalIdempotencyException;
import com.bridalio.quota.shared.exception.IllegalInputException;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifierService;
import com.bridalio.quota.util.BigIntegerMath;
import com.bridalio.quota.util.DateUtil;
import com.bridalio.quota.util.QuotaUtil;
import com.bridalio.quota.util.Validate;
import com.bridalio.vault.domain.audit.QuotaEventMetadata;
import com.bridalio.vault.engine.OperationResult;
import com.bridalio.vault.engine.entitlement.ReservationAmount;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.notification.NotificationService;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.util.transaction.TransactionWithTimeout;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigInteger;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.spi.OperableTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method gets its transaction settings from this class-level annotation;
 * getReservationValue adds a read-only Spring transaction on top. The class is package-private, so
 * callers reach it through QuotaEngineService.
 */
@TransactionWithTimeout
class QuotaEngineServiceImpl implements QuotaEngineService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(QuotaEngineServiceImpl.class);

    /**
     * All reads, writes, locks and audit-event lookups go through this DAO; apart from the logger,
     * the three injected collaborators are the only fields.
     */
    @Autowired
    private QuotaEngineDao quotaEngineDao;

    /**
     * Turns request selectors into QuotaIdentifier sets. checkSelectors also calls it and discards
     * the result, so any exception it throws for a selector surfaces there.
     */
    @Autowired
    private QuotaIdentifierService quotaIdentifierService;

    @Autowired
    private NotificationService notificationService;

    /**
     * Returns early with whatever validateCreateReservationInputs produced (duplicate, processing
     * error or insufficient quota), before anything is written. On success it saves the
     * QuotaReservation, one ReservationRecord per matched quota per selector, then the audit event
     * and its metadata; counters are not consumed until settlement.
     */
    @Override
    public OperationResult createReservation(String quotaSubjectGuid, String userId, String reservationId,
                                             String requestId, String description,
                                             Set<QuotaOperationRequest> selectors, Metadata metadata) {

        LOGGER.debug("Creating quota reservation for subject:'{}', reservationId:'{}', description:'{}'",
                new Object[]{quotaSubjectGuid, reservationId, description});

        // Throws EntityNotFoundException for an unknown guid and a validation exception for a
        // blank one, rather than returning a result.
        QuotaSubject quotaSubject = findQuotaSubjectByGuid(quotaSubjectGuid);

        Optional<OperationResult> validationResult = validateCreateReservationInputs(quotaSubject, reservationId,
                requestId, description, selectors);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        // The reservation is saved first because the records carry its reservationId; from then on
        // the records lower remaining quota through getReservedSum.
        QuotaReservation reservation = createQuotaReservation(quotaSubject, userId, reservationId, description);
        createReservationRecords(reservation, requestId, selectors, description);

        // This event, keyed by reservationId and requestId, is what
        // checkCreateReservationIdempotency reads to recognise a repeated create.
        save(CreateReservationAuditEvent.of(reservationId, requestId, quotaSubject, userId,
                createAuditPayload(quotaSubject, selectors), description), metadata);

        LOGGER.info("Created quota reservation for subject:'{}', reservationId:'{}', description:'{}'",
                new Object[]{quotaSubjectGuid, reservationId, description});
        return OperationResult.ok();
    }

    /**
     * Adds further ReservationRecords to an existing reservation under a new requestId. A blank id
     * throws, an id already used by a one-step transaction returns a processing error, and an
     * unknown reservation throws EntityNotFoundException.
     */
    @Override
    public OperationResult incrementReservation(String reservationId, String requestId,
                                                Set<QuotaOperationRequest> selectors,
                                                String description, Metadata metadata) {

        LOGGER.debug("Incrementing reservation with reservationId:'{}', requestId:'{}', description:'{}'",
                new Object[]{reservationId, requestId, description});

        Validate.notBlank(reservationId, ErrorMessageKey.BLANK_ARGUMENT, "Reservation id cannot be empty");
        // This runs before findQuotaReservation because a one-step transaction deletes its
        // reservation row. Without it, the lookup would fail with not-found instead of returning
        // this message.
        if (null != quotaEngineDao.findOneStepTransactionEvent(reservationId)) {
            return OperationResult.processingError(String.format("Operation cannot be performed. " +
                    "The transaction '%s' has already been processed.", reservationId));
        }

        QuotaReservation reservation = findQuotaReservation(reservationId);

        Optional<OperationResult> validationResult = validateIncrementReservationInputs(reservation, requestId,
                selectors, description);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        // New records are added on top of existing ones, so the reservation's total per counter
        // becomes the sum over all its requestIds, which getReservationValue reports.
        createReservationRecords(reservation, requestId, selectors, description);
        IncrementReservationAuditEvent event = IncrementReservationAuditEvent.of(reservationId, requestId,
                reservation.getUserId(),
                createAuditPayload(reservation.getQuotaSubject(), selectors), description);
        save(event, metadata);

        LOGGER.info("Incremented reservation with reservationId:'{}', requestId:'{}', description:'{}'",
                new Object[]{reservationId, requestId, description});

        return OperationResult.ok();
    }

    /**
     * Turns a reservation into consumption. The selectors passed here, not the reserved record
     * amounts, are applied to the counters, and then the reservation and all its records are
     * deleted, releasing what was reserved. No sufficiency check runs on this path; only
     * checkSelectors validates amounts and identifiers.
     */
    @Override
    public OperationResult settleReservation(String reservationId, Set<QuotaOperationRequest> selectors,
                                             String description, Metadata metadata) {

        LOGGER.debug("Settling reservationId:'{}', description:'{}'", reservationId, description);
        // Validation runs before the reservation lookup. A repeated settle, whose reservation is
        // already deleted, is therefore answered with ok from the stored settle event instead of
        // EntityNotFoundException.
        Optional<OperationResult> validationResult = validateSettleReservationInputs(reservationId, selectors,
                description);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        QuotaReservation reservation = findQuotaReservation(reservationId);

        updateCounters(reservation, selectors);

        // The payload is built after updateCounters, so the consumption it records for each
        // affected quota already includes this settlement.
        SettleReservationAuditEvent event = SettleReservationAuditEvent.of(reservation.getQuotaSubject(),
                reservation.getUserId(),
                reservationId,
                createAuditPayload(reservation.getQuotaSubject(), selectors),
                description);
        save(event, metadata);

        // Threshold notifications are scheduled only after the counters are updated, using the
        // same selectors.
        scheduleNotifications(reservation.getQuotaSubject(), selectors);

        // Records go before the reservation row; once they are deleted, getReservedSum stops
        // counting them.
        quotaEngineDao.deleteReservationRecordsOfReservation(reservationId);
        quotaEngineDao.delete(reservation);

        LOGGER.info("Settling reservationId:'{}', description:'{}'", reservationId, description);
        return OperationResult.ok();
    }

    /**
     * Drops the reservation and its records without touching counters, which releases the reserved
     * amount. A repeated cancel with the same description returns ok from validation, a different
     * description throws IllegalIdempotencyException, and an id that was never reserved throws
     * EntityNotFoundException.
     */
    @Override
    public OperationResult cancelReservation(String reservationId, String description, Metadata metadata) {

        LOGGER.debug("Cancelling reservationId:'{}', description:'{}'", reservationId, description);

        Optional<OperationResult> validationResult = validateCancelReservationInputs(reservationId, description);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        QuotaReservation reservation = findQuotaReservation(reservationId);

        // The audit event is saved before deletion; its presence later makes create, increment and
        // settle for this id return processing errors.
        CancelReservationAuditEvent event = CancelReservationAuditEvent.of(reservation.getUserId(),
                reservationId, description);
        save(event, metadata);

        quotaEngineDao.deleteReservationRecordsOfReservation(reservationId);
        quotaEngineDao.delete(reservation);

        LOGGER.info("Cancelled reservationId:'{}', description:'{}'", reservationId, description);
        return OperationResult.ok();
    }

    /**
     * Removes the records of one requestId inside a reservation, leaving the reservation and its
     * other requestIds in place. It returns nothing, so a duplicate is silently ignored and
     * failures surface only as exceptions.
     */
    @Override
    public void cancelReservationRecord(String reservationId, String requestId, String description, Metadata metadata) {
        LOGGER.debug("Cancelling reservationId:'{}', requestId:'{}', description:'{}, metadata:{}'",
                new Object[]{reservationId, requestId, description, metadata});

        if (!checkCancelReservationRecordIdempotency(reservationId, requestId, description)) {
            LOGGER.debug("Ignoring cancel for reservationId:'{}', requestId:'{}, description:'{}', metadata:{}," +
                            " it's a duplicate",
                    new Object[]{reservationId, requestId, description, metadata});
            return;
        }

        // Throws EntityNotFoundException when no record matches the reservationId and requestId
        // pair, for instance when that requestId was never reserved.
        checkReservationRecordExists(reservationId, requestId);
        deleteReservationRecord(reservationId, requestId);

        CancelReservationRecordAuditEvent event =
                CancelReservationRecordAuditEvent.of(reservationId, requestId, description);
        save(event, metadata);

        LOGGER.info("Cancelled reservationId:'{}', requestId:'{}', description:'{}', metadata:'{}'",
                new Object[]{reservationId, requestId, description, metadata});
    }

    /**
     * Raises one quota's allowance for a subject by a positive amount, stored on the counter
     * rather than on the Quota. Idempotency is keyed by requestId alone: a repeat with the same
     * subject, quota, amount and description returns duplicateRequest, and any difference throws.
     */
    @Override
    public QuotaOperationResult increaseRemainingQuota(String quotaSubjectGuid, String quotaGuid, BigInteger amount,
                                                       String requestId, String description) {

        LOGGER.debug("Attempting to increase remaining quota for [quotaSubjectGuid:{}, quotaGuid:{}, amount:{}, " +
                        "requestId:{}, description:{}]",
                quotaSubjectGuid, quotaGuid, amount, requestId, description);

        // Uses the non-removed lookup and, unlike the reservation paths, no enabled-state check; a
        // null result is rejected by validateIncreaseRemainingQuota.
        QuotaSubject quotaSubject = quotaEngineDao.findNonRemovedQuotaSubject(quotaSubjectGuid);
        validateIncreaseRemainingQuota(quotaSubject, quotaGuid, amount, requestId);

        if (!validateIncreaseRemainingQuotaIdempotency(quotaSubject, quotaGuid, amount, requestId, description)) {
            LOGGER.debug("Ignoring increase quota for quotaSubject:'{}', quotaGuid:'{}', requestId:'{}', " +
                            "it's a duplicate",
                    quotaSubject, quotaGuid, requestId);
            return QuotaOperationResult.duplicateRequest();
        }

        // getCounter may create and save the counter first. The lock is taken before the
        // read-modify-write of increaseQuotaBy and update.
        QuotaConsumptionCounter counter = getCounter(quotaSubject, quotaGuid);
        quotaEngineDao.lock(counter);

        counter.increaseQuotaBy(amount);
        quotaEngineDao.update(counter);

        // Saved directly through the DAO rather than through save, so no metadata rows are
        // written. This is the event findIncreaseRemainingQuotaAuditEvent matches on a repeat.
        quotaEngineDao.save(IncreaseRemainingQuotaAuditEvent.of(quotaSubject, quotaGuid, amount, requestId,
                description));

        LOGGER.info("Increased remaining quota for [quotaSubject:{}, quotaGuid:{}, amount:{}, requestId:{}," +
                        " description:{}]",
                quotaSubject, quotaGuid, amount, requestId, description);

        return QuotaOperationResult.ok();
    }

    /**
     * Consumes quota immediately without leaving a reservation behind. A QuotaReservation is
     * created only to carry the subject and user, the counters are updated, and the row is deleted
     * before returning. Unlike settlement, it checks sufficient quota first and rejects any id
     * that already has audit events.
     */
    @Override
    public OperationResult oneStepTransaction(String subjectId, String userId, String transactionId,
                                              Set<QuotaOperationRequest> selectors, String description,
                                              EntitlementMapping entitlementMapping, Metadata metadata) {

        LOGGER.debug("Making quota transaction for subject:'{}', transactionId:'{}', description:'{}'",
                new Object[]{subjectId, transactionId, description});

        QuotaSubject quotaSubject = findQuotaSubjectByGuid(subjectId);
        Optional<OperationResult> validationResult = validateOneStepTransactionInputs(quotaSubject, transactionId,
                description, selectors);
        if (validationResult.isPresent()) {
            return validationResult.get();
        }

        // Saved under the transaction id. Because the row is gone by the end of the call, a later
        // incrementReservation on this id meets the one-step event check instead of a live
        // reservation.
        QuotaReservation reservation = createQuotaReservation(quotaSubject, userId, transactionId, description);
        updateCounters(reservation, selectors);

        OneStepTransactionEvent event = OneStepTransactionEvent.of(reservation.getQuotaSubject(),
                reservation.getUserId(),
                transactionId,
                createAuditPayload(reservation.getQuotaSubject(), selectors),
                description);
        save(event, metadata);

        scheduleNotifications(reservation.getQuotaSubject(), selectors);

        // Uses the same teardown order as settleReservation: records under the id first, then the
        // reservation row.
        quotaEngineDao.deleteReservationRecordsOfReservation(transactionId);
        quotaEngineDao.delete(reservation);

        LOGGER.info("Settling one step transaction: transactionId:'{}', description:'{}'", transactionId, description);
        return OperationResult.ok();
    }

    /**
     * Remaining = quota value − counter value − sum of reservation records on the counter.
     * Example: a value of 100, a counter value of 30 and records totalling 20 give 50. The call
     * may create and save a counter, and it throws EntityNotFoundException for an unknown quota
     * guid.
     */
    @Override
    public BigInteger getRemainingQuota(QuotaSubject quotaSubject, String quotaGuid) {
        QuotaConsumptionCounter counter = getCounter(quotaSubject, quotaGuid);
        Quota quota = findQuotaByGuid(quotaGuid);

        return getAvailable(counter, quota);
    }

    /**
     * The DAO yields null when no records reference the counter; that case becomes zero so
     * getAvailable can subtract it.
     */
    @Override
    public BigInteger getReservedSum(String counterGuid) {
        BigInteger reserved = quotaEngineDao.getReservedSum(counterGuid);
        return reserved == null ? BigInteger.ZERO : reserved;
    }

    /**
     * Sums the reserved values of a reservation's records per counter and reports each total with
     * the identifier names of that counter's quota. Example: records of 5 and 7 on counter C and 3
     * on counter D give two entries, 12 and 3. The list order follows HashMap iteration and is not
     * fixed.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ReservationAmount.QuotaReservationObject> getReservationValue(String reservationId) {
        // Called only for its exception, so an unknown reservationId throws
        // EntityNotFoundException instead of returning an empty list.
        findQuotaReservation(reservationId);
        List<ReservationRecord> list = quotaEngineDao.findReservationRecords(reservationId);

        Map<String, BigInteger> counterValues = new HashMap<>();
        for (ReservationRecord record : list) {
            BigInteger oldValue = counterValues.getOrDefault(
                    record.getCounterGuid(), BigInteger.ZERO);
            counterValues.put(record.getCounterGuid(), oldValue.add(record.getReservedValue()));
        }

        List<ReservationAmount.QuotaReservationObject> result = new LinkedList<>();
        for (Map.Entry<String, BigInteger> entry : counterValues.entrySet()) {
            Quota quota = quotaEngineDao.findQuotaForCounter(entry.getKey());
            List<ReservationAmount.QuotaIdentifierObject> identifierObjects = quota.getIdentifiers()
                    .stream()
                    .map(identifier -> new ReservationAmount.QuotaIdentifierObject(identifier.getName()))
                    .collect(Collectors.toList());
            result.add(new ReservationAmount.QuotaReservationObject(identifierObjects, entry.getValue()));
        }
        return result;
    }

    @Override
    public void removeAllQuotaSubjectCounters(QuotaSubject quotaSubject) {
        quotaEngineDao.removeAllQuotaSubjectCounters(quotaSubject.getGuid());
    }

    /**
     * Passes the whole list to the DAO in one call, whereas createQuotaSubjectsCounters works
     * subject by subject.
     */
    @Override
    public void removeAllQuotaSubjectsCounters(List<QuotaSubject> quotaSubjects) {
        quotaEngineDao.removeAllQuotaSubjectsCounters(quotaSubjects);
    }

    /**
     * Saves a counter with a newly generated guid for each quota of the subject and, unlike
     * getCounter, does not look for an existing one first.
     */
    @Override
    public void createQuotaSubjectCounters(QuotaSubject quotaSubject) {
        quotaSubject.getQuotas().forEach(quota -> {
            QuotaConsumptionCounter counter = QuotaConsumptionCounter.of(GuidGenerator.generateGuid(),
                    quota.getGuid(), quotaSubject);
            quotaEngineDao.save(counter);
        });
    }

    @Override
    public void createQuotaSubjectsCounters(List<QuotaSubject> quotaSubjects) {

        // count++ % 20 is zero before the 1st, 21st, 41st subject and so on, so the DAO is flushed
        // and cleared ahead of each batch of 20. Whatever the final batch saved is not flushed
        // inside this loop.
        int count = 0;
        for (QuotaSubject quotaSubject : quotaSubjects) {
            if (count++ % 20 == 0) {
                quotaEngineDao.flush();
                quotaEngineDao.clear();
            }

            createQuotaSubjectCounters(quotaSubject);
        }
    }

    /**
     * Find-or-create. Any caller reading a counter through this method can trigger a write,
     * including getRemainingQuota during validation and createAuditPayload.
     */
    @Override
    public QuotaConsumptionCounter getCounter(QuotaSubject quotaSubject, String quotaGuid) {
        QuotaConsumptionCounter counter = quotaEngineDao.findCounter(quotaSubject, quotaGuid);
        if (counter == null) {
            // No counter stored yet for this quota, create one on demand
            counter = QuotaConsumptionCounter.of(GuidGenerator.generateGuid(), quotaGuid,
                    quotaSubject);
            quotaEngineDao.save(counter);
        }
        return counter;
    }

    /**
     * Builds a read view: one QuotaInfo per quota with its value, consumption, quota increase and
     * next recharge date, plus recent settlement audit records. Unlike getCounter it never creates
     * counters, and a missing counter is shown as zero consumption and zero increase.
     */
    @Override
    public SubjectQuotas getSubjectQuotas(String quotaSubjectGuid) {
        QuotaSubject quotaSubject = findQuotaSubjectByGuid(quotaSubjectGuid);
        List<QuotaInfo> quotaInfos = quotaSubject.getQuotas().stream().map(quota -> {
            Set<String> identifiers = quota.getIdentifiers().stream()
                    .map(Identifier::getName)
                    .collect(Collectors.toSet());
            QuotaConsumptionCounter counter = quotaEngineDao
                    .findCounter(quotaSubject, quota.getGuid());
            DateTime rechargeDate = getNextRechargeDate(quota.getPeriod());
            if (counter != null) {
                return new QuotaInfo(identifiers, quota.getValue(),
                        counter.getConsumption(), counter.getQuotaIncrease(), rechargeDate);
            } else {
                return new QuotaInfo(identifiers, quota.getValue(),
                        BigInteger.ZERO, BigInteger.ZERO, rechargeDate);
            }
        }).collect(Collectors.toList());

        // Settlement events are fetched with the fixed arguments 1 and 5, and each payload is
        // flattened into selector identifiers with their amounts.
        List<QuotaAuditRecord> records =
                quotaEngineDao.filterSettlementEvents(quotaSubjectGuid, 1,
                        5).
                        stream().map(event -> {
                    QuotaOperationAuditPayload payload = event.getPayload();
                    List<SelectorWithValue> selectors =
                            payload.getSelectorOperationResults().stream().
                                    map(sor -> {
                                        Set<String> identifiers = sor.getSelector();
                                        return SelectorWithValue.of(identifiers, sor.getAmount());
                                    }).collect(Collectors.toList());
                    // The stored event date is read as UTC and converted to epoch milliseconds for
                    // the Joda DateTime.
                    return new QuotaAuditRecord(new DateTime(
                            event.getDate().atZone(ZoneOffset.UTC)
                                    .toInstant().toEpochMilli()), selectors);
                }).collect(Collectors.toList());

        return new SubjectQuotas(quotaInfos, records);
    }

    /**
     * Builds a Quartz trigger for the period starting now in UTC and asks for a single next fire
     * time; the empty AnnualCalendar excludes no days. The trigger has to produce at least one
     * fire time, because the first list element is read without a check.
     */
    private DateTime getNextRechargeDate(SchedulingPeriod period) {
        Trigger trigger = TriggerUtil.createTriggerBuilder(period, DateUtil.nowUtc()).build();
        List<Date> fireTimes = TriggerUtils.computeFireTimes((OperableTrigger)trigger,
                new AnnualCalendar(), 1);
        return new DateTime(fireTimes.get(0).getTime());

    }

    /**
     * Turns a missing reservation into EntityNotFoundException, so callers can use the result
     * without a null check.
     */
    private QuotaReservation findQuotaReservation(String reservationId) {
        QuotaReservation reservation = quotaEngineDao.findQuotaReservation(reservationId);
        if (reservation == null) {
            throw new EntityNotFoundException("Reservation [%s] does not exists",
                    ErrorMessageKey.RESERVATION_DOES_NOT_EXIST, reservationId);
        }
        return reservation;
    }

    /**
     * Counts records for the exact reservationId and requestId pair; zero throws with the
     * reservation-not-found key.
     */
    private void checkReservationRecordExists(String reservationId, String requestId) {

        if (quotaEngineDao.countReservationRecords(reservationId, requestId) == 0) {
            throw new EntityNotFoundException("Reservation [%s] does not exists",
                    ErrorMessageKey.RESERVATION_DOES_NOT_EXIST, reservationId);
        }
    }

    /**
     * Returns true when no create event exists for the reservationId and requestId. It returns
     * false when one exists with the same description, subject and selectors, and throws
     * IllegalIdempotencyException otherwise. Selectors are compared as sets of
     * QuotaOperationRequest rebuilt from the stored payload, so identifiers and amount must both
     * match.
     */
    private boolean checkCreateReservationIdempotency(QuotaSubject quotaSubject,
                                                      String reservationId,
                                                      String requestId,
                                                      String description,
                                                      Set<QuotaOperationRequest> selectors) {
        CreateReservationAuditEvent event = quotaEngineDao.findCreateReservationEvent(reservationId, requestId);
        if (event == null) {
            return true;
        }

        if (StringUtils.equals(event.getDescription(), description) &&
                Objects.equals(event.getQuotaSubject(), quotaSubject) &&
                selectors.equals(toSelectors(event.getPayload()))) {
            return false;
        }

        throw new IllegalIdempotencyException("Different reservation with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * Same three-way contract, keyed by reservationId only and comparing just the description.
     */
    private boolean checkCancelReservationIdempotency(String reservationId, String description) {
        CancelReservationAuditEvent event = quotaEngineDao.findCancelReservationEvent(reservationId);
        if (event == null) {
            return true;
        }

        if (StringUtils.equals(event.getDescription(), description)) {
            return false;
        }

        throw new IllegalIdempotencyException("Different description with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT, reservationId);
    }

    /**
     * Keyed by reservationId and requestId, comparing only the description.
     */
    private boolean checkCancelReservationRecordIdempotency(String reservationId, String requestId,
                                                            String description) {
        CancelReservationRecordAuditEvent event =
                quotaEngineDao.findCancelReservationRecordEvent(reservationId, requestId);
        if (event == null) {
            return true;
        }

        if (StringUtils.equals(event.getDescription(), description)) {
            return false;
        }

        throw new IllegalIdempotencyException("Different description with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * Compares the description and selectors of the stored settle event; a match makes
     * settleReservation return ok without consuming again.
     */
    private boolean checkSettleReservationIdempotency(String reservationId, Set<QuotaOperationRequest> selectors,
                                                      String description) {
        SettleReservationAuditEvent event = quotaEngineDao.findSettleReservationEvent(reservationId);
        if (event == null) {
            return true;
        }

        if (StringUtils.equals(event.getDescription(), description) &&
                selectors.equals(toSelectors(event.getPayload()))) {
            return false;
        }

        throw new IllegalIdempotencyException("Different description with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * Compares the description and selectors of the stored one-step event; subject and user are
     * not part of the comparison.
     */
    private boolean checkOneStepTransactionIdempotency(String transactionId,
                                                       Set<QuotaOperationRequest> selectors,
                                                       String description) {
        OneStepTransactionEvent event = quotaEngineDao.findOneStepTransactionEvent(transactionId);
        if (event == null) {
            return true;
        }

        if (StringUtils.equals(event.getDescription(), description) &&
                selectors.equals(toSelectors((event.getPayload()))))  {
            return false;
        }

        throw new IllegalIdempotencyException("Different description or quota selectors with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * For each selector, records its identifiers and requested value, plus every matched quota's
     * identifiers and consumption at the time of the call. Callers decide, by where they call it,
     * whether the snapshot shows consumption before or after the operation. getCounter may create
     * counters here.
     */
    private QuotaOperationAuditPayload createAuditPayload(QuotaSubject quotaSubject,
                                                          Collection<QuotaOperationRequest> selectors) {
        QuotaOperationAuditPayload payload = new QuotaOperationAuditPayload();

        selectors.stream().forEach(selector -> {
            Set<Quota> quotas = QuotaUtil.findMatching(quotaSubject, selector.getSelector());

            List<QuotaOperationAuditPayload.SelectorOperationResult.AffectedQuota> affectedQuotas = new ArrayList<>();
            for (Quota quota : quotas) {
                affectedQuotas.add(new QuotaOperationAuditPayload.SelectorOperationResult.AffectedQuota(
                        IdentifierUtil.toStringIdentifiers(quota.getIdentifiers()),
                        getCounter(quotaSubject, quota.getGuid()).getConsumption()));
            }
            payload.add(new QuotaOperationAuditPayload.SelectorOperationResult(
                        IdentifierUtil.toStringIdentifiers(selector.getSelector()), selector.getValue(),
                        affectedQuotas));
        });
        return payload;
    }

    /**
     * Works in two passes. The first resolves each request to its matching quotas and gathers
     * their union, so all counters come from one findForUpdate call; the second applies each
     * request's value to each matched counter. A quota hit by several requests is consumed once
     * per request: A=3 on Q1 and Q2 plus B=4 on Q2 calls consume(3) on Q1, and consume(3) and
     * consume(4) on Q2.
     */
    private void updateCounters(QuotaReservation reservation, Set<QuotaOperationRequest> selectors) {
        Set<Quota> affectedQuotas = new HashSet<>();
        Map<QuotaOperationRequest, Set<Quota>> requestToQuotas = new HashMap<>();
        for (QuotaOperationRequest request : selectors) {
            Set<QuotaIdentifier> identifiers = quotaIdentifierService.convertToQuotaIdentifiers(request.getSelector());
            Set<Quota> quotas = QuotaUtil.findMatching(reservation.getQuotaSubject(), identifiers);
            requestToQuotas.put(request, quotas);
            affectedQuotas.addAll(quotas);
        }

        List<QuotaConsumptionCounter> counters = findForUpdate(reservation.getQuotaSubject(), affectedQuotas);

        for (QuotaOperationRequest request : requestToQuotas.keySet()) {
            for (Quota quota : requestToQuotas.get(request)) {
                // A counter must already exist for every matched quota, since the search ends in
                // get().
                QuotaConsumptionCounter counter =
                        counters.stream().filter(c -> c.getQuotaGuid()
                                .equals(quota.getGuid())).findFirst().get();
                counter.consume(request.getValue());
                LOGGER.info("Consumed [{}] for [quotaSubjectGuid:{}, quotaGuid:{}, counterGuid:{}]",
                        request.getValue(),
                        reservation.getQuotaSubject(),
                        counter.getQuotaGuid(),
                        counter.getGuid());
            }
        }

        // Updates are written only after every request has been applied, with one update per
        // fetched counter.
        counters.stream().forEach(c -> quotaEngineDao.update(c));
    }

    /**
     * Only the guids are passed, so counters are paired with quotas by quota guid.
     */
    private List<QuotaConsumptionCounter> findForUpdate(QuotaSubject quotaSubject, Collection<Quota> quotas) {
        List<String> quotaGuids = quotas.stream().map(quota -> quota.getGuid()).collect(Collectors.toList());
        return quotaEngineDao.findForUpdate(quotaSubject, quotaGuids);
    }

    private BigInteger getAvailable(QuotaConsumptionCounter counter, Quota quota) {
        BigInteger reserved = getReservedSum(counter.getGuid());

        return quota.getValue()
                .subtract(counter.getValue()).subtract(reserved);
    }

    /**
     * Writes one ReservationRecord per selector per matched quota, each carrying the full selector
     * value, so a selector matching two quotas reserves its amount on both counters. Counters are
     * created on demand so that every record has a counter guid.
     */
    private void createReservationRecords(QuotaReservation reservation, String requestId,
                                          Set<QuotaOperationRequest> selectors, String description) {
        for (QuotaOperationRequest selector : selectors) {
            Set<QuotaIdentifier> identifiers = quotaIdentifierService.convertToQuotaIdentifiers(selector.getSelector());
            Set<Quota> quotas = QuotaUtil.findMatching(reservation.getQuotaSubject(), identifiers);

            for (Quota quota : quotas) {
                QuotaConsumptionCounter counter = getCounter(reservation.getQuotaSubject(), quota.getGuid());
                ReservationRecord reservationRecord =
                        ReservationRecord.of(reservation.getReservationId(),
                                requestId, counter.getGuid(), selector.getValue());
                quotaEngineDao.save(reservationRecord);

            }
        }
    }

    private void deleteReservationRecord(String reservationId, String requestId) {
        quotaEngineDao.deleteReservationRecord(reservationId, requestId);
    }

    /**
     * Persisted immediately so that records and the later delete can refer to it.
     */
    private QuotaReservation createQuotaReservation(QuotaSubject quotaSubject, String userId, String reservationId,
                                                    String description) {
        QuotaReservation reservation = QuotaReservation.of(reservationId, quotaSubject, userId, description);
        quotaEngineDao.save(reservation);
        return reservation;
    }

    /**
     * Keyed by reservationId and requestId and comparing selectors and description; a match makes
     * incrementReservation return a duplicate result.
     */
    private boolean checkIncrementReservationIdempotency(String reservationId, String requestId,
                                                         Set<QuotaOperationRequest> selectors, String description) {
        IncrementReservationAuditEvent event = quotaEngineDao.findIncrementReservationEvent(reservationId, requestId);
        if (event == null) {
            return true;
        }

        if (selectors.equals(toSelectors(event.getPayload())) && StringUtils.equals(description, event.getDescription())) {
            return false;
        }

        throw new IllegalIdempotencyException("Different reservation with the same id requested",
                        ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * The checks run in order: null or blank inputs and a disabled subject throw; terminal events
     * for the id (cancelled, settled, one-step) give processing errors; then come idempotency, an
     * existing reservation and quota sufficiency. Idempotency must come before the existence
     * check, because a repeated create finds its own reservation and would otherwise be reported
     * as already existing.
     */
    private Optional<OperationResult> validateCreateReservationInputs(QuotaSubject quotaSubject, String reservationId,
                                                                      String requestId, String description,
                                                                      Set<QuotaOperationRequest> selectors) {
        Validate.notNull(quotaSubject, ErrorMessageKey.NULL_ARGUMENT, "Quota subject cannot be null");
        Validate.notBlank(reservationId, ErrorMessageKey.BLANK_ARGUMENT, "Reservation id cannot be empty");
        validateQuotaSubjectEnabled(quotaSubject);
        if (null != quotaEngineDao.findCancelReservationEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been cancelled.", reservationId)));
        }
        if (null != quotaEngineDao.findSettleReservationEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been settled.", reservationId)));
        }
        if (null != quotaEngineDao.findOneStepTransactionEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The transaction '%s' has already been processed.", reservationId)));
        }
        if (!checkCreateReservationIdempotency(quotaSubject, reservationId, requestId, description, selectors)) {
            LOGGER.debug("Ignoring create reservation with reservationId:'{}', it's duplicate", reservationId);
            return Optional.of(OperationResult.duplicate());
        }
        if (null != quotaEngineDao.findQuotaReservation(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' already exists.", reservationId)));
        }

        return validateSufficientQuota(quotaSubject, selectors);
    }

    /**
     * Same order as for create, minus the existence check, since the caller has already loaded the
     * reservation.
     */
    private Optional<OperationResult> validateIncrementReservationInputs(QuotaReservation reservation, String requestId,
                                                                         Set<QuotaOperationRequest> selectors,
                                                                         String description) {
        validateQuotaSubjectEnabled(reservation.getQuotaSubject());
        if (null != quotaEngineDao.findCancelReservationEvent(reservation.getReservationId())) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been cancelled.", reservation.getReservationId())));
        }
        if (null != quotaEngineDao.findSettleReservationEvent(reservation.getReservationId())) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been settled.", reservation.getReservationId())));
        }
        if (null != quotaEngineDao.findOneStepTransactionEvent(reservation.getReservationId())) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The transaction '%s' has already been processed.", reservation.getReservationId())));
        }
        if (!checkIncrementReservationIdempotency(reservation.getReservationId(), requestId, selectors, description)) {
            LOGGER.debug("Ignoring reservation increment with reservationId:'{}', requestId:'{}', it's duplicate",
                    reservation.getReservationId(), requestId);
            return Optional.of(OperationResult.duplicate());
        }

        return validateSufficientQuota(reservation.getQuotaSubject(), selectors);
    }

    /**
     * Keeps a running balance per quota. The first time a quota is met its remaining quota is
     * loaded, and each selector hitting it subtracts its value. Example: with 50 remaining,
     * selector A of 30 leaves 20, and selector B of 25 on the same quota gives −5 and a processing
     * error. Ending at exactly zero is allowed.
     */
    private Optional<OperationResult> validateSufficientQuota(QuotaSubject quotaSubject,
                                                              Set<QuotaOperationRequest> selectors) {
        Validate.notEmpty(selectors, "Selectors cannot be empty");

        Map<Quota, BigInteger> remainingAvailable = new HashMap<>();

        for (QuotaOperationRequest selector : selectors) {
            // Negative amounts throw instead of returning a result; zero passes.
            if (selector.getValue().compareTo(BigInteger.ZERO) < 0) {
                throw new IllegalInputException("Selector amount must be >=0", ErrorMessageKey.INVALID_AMOUNT);
            }

            Set<QuotaIdentifier> requestedIdentifiers =
                    quotaIdentifierService.convertToQuotaIdentifiers(selector.getSelector());

            Set<Quota> quotas = QuotaUtil.findMatching(quotaSubject,
                    requestedIdentifiers);
            // Identifiers that match no quota of the subject throw with the requested names,
            // rather than passing with nothing reserved.
            if (quotas.isEmpty()) {
                throw new IllegalInputException("Identifiers '%s' do not match any quota assigned to the subject.",
                        ErrorMessageKey.INVALID_QUOTA_IDENTIFIERS,
                        requestedIdentifiers.stream().map(QuotaIdentifier::getName).collect(Collectors.toList()));
            }

            for (Quota quota : quotas) {

                // computeIfAbsent calls getRemainingQuota once per quota; later selectors read the
                // reduced value stored by put below.
                BigInteger remainingQuota = remainingAvailable.computeIfAbsent(quota,
                        q -> getRemainingQuota(quotaSubject, q.getGuid()));

                BigInteger newRemainingValue = remainingQuota.subtract(selector.getValue());

                if (newRemainingValue.compareTo(BigInteger.ZERO) < 0) {
                    return Optional.of(OperationResult.processingError("Reservation not possible, hard quota " +
                            "exceeded"));
                }

                remainingAvailable.put(quota, newRemainingValue);
            }
        }

        return Optional.empty();
    }

    /**
     * Cancelled and one-step ids give processing errors. An already settled id is not rejected
     * here; the idempotency check returns ok for an identical repeat and throws for a different
     * one.
     */
    private Optional<OperationResult> validateSettleReservationInputs(String reservationId,
                                                                      Set<QuotaOperationRequest> selectors,
                                                                      String description) {
        Validate.notBlank(reservationId, ErrorMessageKey.BLANK_ARGUMENT, "Reservation id cannot be empty");
        if (null != quotaEngineDao.findCancelReservationEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been cancelled.", reservationId)));
        }
        if (null != quotaEngineDao.findOneStepTransactionEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The transaction '%s' has already been processed.", reservationId)));
        }

        if (!checkSettleReservationIdempotency(reservationId, selectors, description)) {
            LOGGER.debug("Ignoring settlement for reservationId:'{}', description:'{}', it's a duplicate",
                    reservationId, description);
            return Optional.of(OperationResult.ok());
        }

        checkSelectors(selectors);
        return Optional.empty();
    }

    /**
     * Either terminal event counts as settled. A repeated cancel returns ok, while a first cancel
     * returns empty and the caller then loads the reservation.
     */
    private Optional<OperationResult> validateCancelReservationInputs(String reservationId, String description) {
        if (null != quotaEngineDao.findSettleReservationEvent(reservationId) ||
                null != quotaEngineDao.findOneStepTransactionEvent(reservationId)) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "The reservation '%s' has already been settled.", reservationId)));
        }

        if (!checkCancelReservationIdempotency(reservationId, description)) {
            LOGGER.debug("Ignoring cancel for reservationId:'{}', description:'{}', it's a duplicate",
                    reservationId, description);
            return Optional.of(OperationResult.ok());
        }

        return Optional.empty();
    }

    private Optional<OperationResult> validateOneStepTransactionInputs(QuotaSubject quotaSubject, String transactionId,
                                                              String description,
                                                              Set<QuotaOperationRequest> selectors) {
        Validate.notNull(quotaSubject, ErrorMessageKey.NULL_ARGUMENT, "Quota subject cannot be null");
        Validate.notBlank(transactionId, ErrorMessageKey.BLANK_ARGUMENT, "Reservation id cannot be empty");
        validateQuotaSubjectEnabled(quotaSubject);

        if (!checkOneStepTransactionIdempotency(transactionId, selectors, description)) {
            LOGGER.debug("Ignoring create one step transaction with ID:'{}', it's duplicate", transactionId);
            return Optional.of(OperationResult.duplicate());
        }

        // Runs after the idempotency check, so only a non-duplicate request reaches it. Any audit
        // event under the id, such as a reservation's create event, blocks the transaction, so
        // one-step ids cannot reuse ids taken by reservation operations.
        if (quotaEngineDao.findAuditEvents(transactionId).size() > 0) {
            return Optional.of(OperationResult.processingError(
                    String.format("Operation cannot be performed. " +
                            "Another operation with ID '%s' already exist.", transactionId)));
        }

        checkSelectors(selectors);
        return validateSufficientQuota(quotaSubject, selectors);
    }

    /**
     * Throws for a blank quotaGuid or requestId, a null subject or amount, and an amount of zero
     * or less.
     */
    private void validateIncreaseRemainingQuota(QuotaSubject quotaSubject, String quotaGuid, BigInteger amount,
                                                String requestId) {
        Validate.notBlank(quotaGuid, "quotaGuid should not be empty");
        Validate.notBlank(requestId, "requestId should not be empty");
        Validate.notNull(quotaSubject, "quotaSubject should not be null");
        Validate.notNull(amount, "amount should not be empty");
        Validate.isTrue(amount.compareTo(BigInteger.ZERO) > 0, ErrorMessageKey.INVALID_AMOUNT, "amount must be > 0");
    }

    /**
     * Looks up the previous increase by requestId alone; the same requestId with another subject,
     * quota, amount or description throws IllegalIdempotencyException.
     */
    private boolean validateIncreaseRemainingQuotaIdempotency(QuotaSubject quotaSubject, String quotaGuid,
                                                              BigInteger amount, String requestId, String description) {

        IncreaseRemainingQuotaAuditEvent event =
                quotaEngineDao.findIncreaseRemainingQuotaAuditEvent(requestId);
        if (event == null) {
            return true;
        }

        if (Objects.equals(event.getQuotaSubject(), quotaSubject)
                && StringUtils.equals(event.getQuotaGuid(), quotaGuid)
                && StringUtils.equals(event.getDescription(), description)
                && event.getAmount().equals(amount)) {
            return false;
        }

        throw new IllegalIdempotencyException("Different increase with the same id requested",
                ErrorMessageKey.INVALID_ARGUMENT);
    }

    /**
     * Rejects an empty set and negative amounts, while zero is accepted. The conversion result is
     * discarded, so only exceptions it throws matter here.
     */
    private void checkSelectors(Set<QuotaOperationRequest> selectors) {
        Validate.notEmpty(selectors, "Selectors cannot be empty");
        for (QuotaOperationRequest selector : selectors) {
            if (!BigIntegerMath.greatherOrEqualsZero(selector.getValue())) {
                throw new IllegalInputException("Selector amount must be >=0", ErrorMessageKey.INVALID_AMOUNT);
            }

            quotaIdentifierService.convertToQuotaIdentifiers(selector.getSelector());
        }
    }

    /**
     * Rebuilds request selectors from a stored payload so idempotency checks can compare with
     * Set.equals. It relies on the payload holding selector identifiers and amounts as requested,
     * which createAuditPayload writes.
     */
    private Set<QuotaOperationRequest> toSelectors(QuotaOperationAuditPayload payload) {
        return payload.getSelectorOperationResults().stream()
                .map(result -> QuotaOperationRequest.of(
                        IdentifierUtil.fromStringIdentifiers(result.getSelector()),
                        result.getAmount()))
                .collect(Collectors.toSet());

    }

    /**
     * Only ENABLED passes; any other state throws with the INVALID_STATE key and both states in
     * the message.
     */
    private void validateQuotaSubjectEnabled(QuotaSubject quotaSubject) {
        Validate.isTrue(quotaSubject.getState() == QuotaSubjectState.ENABLED, ErrorMessageKey.INVALID_STATE,
                "Quota subject is in invalid state. expected [%s], actual [%s]", QuotaSubjectState.ENABLED,
                quotaSubject.getState());
    }

    /**
     * Both threshold notifications receive the request selectors, not the resulting counter
     * values.
     */
    private void scheduleNotifications(final QuotaSubject quotaSubject,
                                       final Set<QuotaOperationRequest> selectors) {
        notificationService.scheduleQuotaThresholdNotification(quotaSubject, selectors);
        notificationService.scheduleQuotaThresholdOwnerNotification(quotaSubject, selectors);
    }

    /**
     * A blank guid throws from Validate and an unknown guid throws EntityNotFoundException, so
     * callers never see null.
     */
    private Quota findQuotaByGuid(String quotaGuid) {
        Validate.notBlank(quotaGuid, "quotaGuid cannot be empty");
        Quota quota = quotaEngineDao.findQuotaByGuid(quotaGuid);

        if (quota == null) {
            throw new EntityNotFoundException("Quota for guid [%s] not found", ErrorMessageKey.INVALID_QUOTA_GUID,
                    quotaGuid);
        }

        return quota;
    }

    /**
     * Same contract as findQuotaByGuid: a blank guid fails validation and an unknown one throws,
     * never returning null.
     */
    private QuotaSubject findQuotaSubjectByGuid(String guid) {
        Validate.notBlank(guid, "guid cannot be empty");
        QuotaSubject quotaSubject = quotaEngineDao.findQuotaSubjectByGuid(guid);

        if (quotaSubject == null) {
            throw new EntityNotFoundException("Quota subject not found for guid [%s]",
                    ErrorMessageKey.INVALID_QUOTA_SUBJECT_GUID, guid);
        }

        return quotaSubject;
    }

    /**
     * The event is saved first so each metadata row can reference it; with null metadata only the
     * event is saved.
     */
    private void save(QuotaAuditEvent event, Metadata metadata) {
        quotaEngineDao.save(event);
        Optional.ofNullable(metadata)
                .ifPresent(meta -> saveMetadata(event, meta));
    }

    /**
     * Saves one QuotaEventMetadata row per map entry, each tied to the already saved event.
     */
    private void saveMetadata(QuotaAuditEvent event, Metadata metadata) {
        metadata.getMetadata().forEach((key, value) -> {
            QuotaEventMetadata eventMetadata = QuotaEventMetadata.of(event, key, value);
            quotaEngineDao.save(eventMetadata);
        });
    }
}
