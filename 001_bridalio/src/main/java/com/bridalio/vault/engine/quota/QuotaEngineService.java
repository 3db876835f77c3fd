package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.vault.engine.OperationResult;
import com.bridalio.vault.engine.entitlement.ReservationAmount;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

/**
 * Quota Engine.
 */
public interface QuotaEngineService {

    /**
     * Method for creating quota reservation.
     *
     * @param quotaSubjectGuid                 quota subject guid
     * @param userId                           user identification
     * @param description                      reservation description
     * @param quotasToConsume                  quotas to consume
     * @param metadata                         additional information
     * @param requestId                        request identification
     * @param reservationId                    external quota reservation identifier
     * @return operation result
     */
    OperationResult createReservation(String quotaSubjectGuid,
                                      String userId,
                                      String reservationId,
                                      String requestId,
                                      String description,
                                      Set<QuotaOperationRequest> quotasToConsume,
                                      Metadata metadata);

    /**
     * Increment reservation for already existing counter.
     *
     * @param reservationId                    external quota reservation identifier
     * @param requestId                        request identification
     * @param metadata                         additional information
     * @return result of increment reservation
     */
    OperationResult incrementReservation(String reservationId,
                                         String requestId,
                                         Set<QuotaOperationRequest> quotasToConsume,
                                         String description,
                                         Metadata metadata);

    /**
     * Method for settling the reservation.
     *
     * @param reservationId        reservation identification
     * @param quotasToLessen       quotas to decrease their amount
     * @param description          operation description
     * @param additionalInformation the additional information to save to the request
     * @return quota operation result
     */
    OperationResult settleReservation(String reservationId,
                                      Set<QuotaOperationRequest> quotasToLessen,
                                      String description,
                                      Metadata additionalInformation);

    /**
     * Get remaining value of quota.
     *
     * @param quotaSubject quota subject
     * @param quotaGuid    quota GUID
     * @return value of remaining quota of given quota
     */
    BigInteger getRemainingQuota(QuotaSubject quotaSubject, String quotaGuid);

    /**
     * Cancel reservation.
     *
     * @param reservationId reservation identification
     * @param description          operation description
     * @param metadata     additional information
     * @return operation result
     */
    OperationResult cancelReservation(String reservationId, String description, Metadata metadata);

    /**
     * Removes a reservation record from the reservation and increase remaining quota.
     *
     * @param reservationId       reservation id
     * @param requestId          requestId with valuesToReturn
     * @param description         operation description
     * @param additionalInformation  additional information to save to audit
     */
    void cancelReservationRecord(String reservationId, String requestId, String description, Metadata additionalInformation);

    /**
     * Increase remaining quota or create new quota consumption counter for given subject.
     *
     * @param quotaSubjectGuid  the GUID of a quota subject to increase remaining quota for
     * @param quotaGuid         the GUID of the quota whose remaining value is increased
     * @param amount            the value to return to the remaining quota
     * @param requestId         the request ID to the transaction
     * @param description       the description of the operation
     * @return result of the operation
     */
    QuotaOperationResult increaseRemainingQuota(String quotaSubjectGuid, String quotaGuid,
                                                BigInteger amount, String requestId, String description);

    /**
     * Method for obtaining a sum of reserved quantities of quota for counter.
     *
     * @return the sum or null, if no reservations
     */
    BigInteger getReservedSum(final String counterGuid);

    /**
     * Method for obtaining a list of reservation amounts for an existing reservation
     *
     * @param reservationId ID of quota reservation
     * @return a list of existing ReservationRecords presented as entitlement reservation amounts
     */
    List<ReservationAmount.QuotaReservationObject> getReservationValue(String reservationId);

    /**
     * Method for removing all counters associated with given quota subject.
     *
     * @param quotaSubject quota subject for which to remove counters; quota subject must not be null, its GUID must not be null
     */
    void removeAllQuotaSubjectCounters(QuotaSubject quotaSubject);

    /**
     * Method for removing all counters associated with given quota subjects.
     *
     * @param quotaSubjects quota subjects that need to be removed
     */
    void removeAllQuotaSubjectsCounters(List<QuotaSubject> quotaSubjects);

    /**
     * Method for creating all quota counters for given quota subject.
     *
     * @param quotaSubject the quota subject for which counters will be created
     */
    void createQuotaSubjectCounters(QuotaSubject quotaSubject);

    /**
     * Method for creating all quota counters for given quota subjects.
     *
     * @param quotaSubjects the quota subjects for which counters will be created
     */
    void createQuotaSubjectsCounters(List<QuotaSubject> quotaSubjects);

    /**
     * Get counter for quota.
     *
     * @param quotaSubject the quota subject for which the counter is obtained.
     * @param quotaId      the UUID of quota
     * @return Consumption quota counter or null
     */
    QuotaConsumptionCounter getCounter(QuotaSubject quotaSubject, String quotaId);

    /**
     * Obtains a counter with all quotas.
     *
     * @param quotaSubjectGuid Quota subject for which the counter is obtained.
     */
    SubjectQuotas getSubjectQuotas(String quotaSubjectGuid);

    /**
     * Method for setting a quota one-step transaction.
     *
     * @param quotaSubjectGuid     quota subject guid
     * @param userId               user identification
     * @param requestId            request identification
     * @param quotas               a list of quota consumptions
     * @param description          operation description
     * @param entitlementMapping   entitlement mapping for quota values
     * @param additionalInformation  additional information
     */
    OperationResult oneStepTransaction(String quotaSubjectGuid,
                                       String userId,
                                       String requestId,
                                       Set<QuotaOperationRequest> quotas,
                                       String description,
                                       EntitlementMapping entitlementMapping,
                                       Metadata additionalInformation);
}
