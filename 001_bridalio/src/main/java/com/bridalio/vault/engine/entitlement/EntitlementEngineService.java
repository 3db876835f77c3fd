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
    OperationResult createReservation(String apiUserId, String requestId,
                                      String entitlementExternalId,
                                      String subjectExternalId,
                                      BigDecimal estimatedAmount,
                                      Set<OperationRequest> operations,
                                      String description,
                                      Long expirationDate,
                                      final Metadata metadata);

    OperationResult incrementReservation(String apiUserId, String requestId,
                                         String entitlementExternalId,
                                         String subjectExternalId,
                                         BigDecimal estimatedAmount,
                                         Set<OperationRequest> operations,
                                         String description,
                                         Long expirationDate,
                                         final Metadata metadata);

    OperationResult changeReservationState(String apiUserId, String requestId,
                                           String entitlementId,
                                           ReservationApiController.ReservationState state,
                                           BigDecimal finalAmount,
                                           Set<OperationRequest> operations,
                                           String description,
                                           Long expirationDate,
                                           Metadata metadata);

    ReservationAmount getReservationAmount(String apiUserId, String requestId,
                                           String subjectId, Long entitlementId,
                                           Metadata metadata);

    OperationResult cancelReservation(String apiUserId, String requestId,
                                      String entitlementId,
                                      String description, Long expirationDate,
                                      Metadata metadata);

    EntitlementResource getEntitlementResource(String apiUserId, String requestId, Long resourceId, Metadata metadata);

    SubjectQuotas getSubjectQuotas(String apiUserId, String requestId, Metadata metadata);

    OperationResult oneStepTransaction(String apiUserId, String requestId,
                                       String customerCode, BigDecimal virtualAmount,
                                       Set<OperationRequest> operations, String description,
                                       Long date, Metadata metadata);

}
