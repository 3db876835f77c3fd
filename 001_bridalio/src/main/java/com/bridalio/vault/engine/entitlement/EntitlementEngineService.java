/*
 * Declares the entitlement operations: reservation create, increment, state change, cancel and
 * amount lookup, a one-step transaction, and lookups of the entitlement resource and the subject
 * quotas. Each call is keyed by a user id and a cost-center id, and all but the quota lookup also
 * take a merchant id. Calls that move money take a BigDecimal amount, a set of quota
 * OperationRequests and a description, and report through an OperationResult.
 */
package com.bridalio.vault.engine.entitlement;

import com.bridalio.quota.api.OperationRequest;
import com.bridalio.vault.engine.OperationResult;
import com.bridalio.vault.engine.quota.SubjectQuotas;
import com.bridalio.vault.web.api.entitlement.v1.EntitlementResource;
import com.bridalio.vault.web.api.entitlement.v1.ReservationApiController;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Set;

public interface EntitlementEngineService {
    /**
     * Takes both a transaction id and a reservation id, with the quota requests given alongside
     * the monetary amount.
     */
    OperationResult createReservation(String userId, String costCenterId,
                                      String transactionId,
                                      String reservationId,
                                      BigDecimal amount,
                                      Set<OperationRequest> quotas,
                                      String description,
                                      Long merchantId,
                                      final Metadata metadata);

    /**
     * Same parameters as `createReservation`, in the same order.
     */
    OperationResult incrementReservation(String userId, String costCenterId,
                                         String transactionId,
                                         String reservationId,
                                         BigDecimal amount,
                                         Set<OperationRequest> quotas,
                                         String description,
                                         Long merchantId,
                                         final Metadata metadata);

    /**
     * Names the reservation only by transaction id, with no reservation id, and gives the target
     * state from `ReservationApiController.ReservationState`.
     */
    OperationResult changeReservationState(String userId, String costCenterId,
                                           String transactionId,
                                           ReservationApiController.ReservationState state,
                                           BigDecimal amount,
                                           Set<OperationRequest> quotas,
                                           String description,
                                           Long merchantId,
                                           Metadata metadata);

    /**
     * The transaction id comes first here, ahead of the user id, unlike the other methods. Callers
     * must watch the order, because the leading parameters are all Strings.
     */
    ReservationAmount getReservationAmount(String transactionId, String userId,
                                           String costCenterId, Long merchantId,
                                           Metadata metadata);

    /**
     * Takes no amount, quotas or description, only the identifiers of the reservation to cancel.
     */
    OperationResult cancelReservation(String userId, String costCenterId,
                                      String transactionId,
                                      String reservationId, Long merchantId,
                                      Metadata metadata);

    EntitlementResource getEntitlementResource(String userId, String costCenterId, Long merchantId, Metadata metadata);

    /**
     * The only method here without a merchant id.
     */
    SubjectQuotas getSubjectQuotas(String userId, String costCenterId, Metadata metadata);

    /**
     * Takes no reservation id and takes the amount and quotas for a single operation.
     */
    OperationResult oneStepTransaction(String userId, String costCenterId,
                                       String transactionId, BigDecimal amount,
                                       Set<OperationRequest> quotas, String description,
                                       Long merchantId, Metadata metadata);

}
