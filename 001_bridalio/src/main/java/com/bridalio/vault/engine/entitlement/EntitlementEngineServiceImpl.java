/*
 * Sends reservation, settlement, cancellation and one-step charge requests either to a quota
 * engine or to a payment micro-transaction service, depending on the entitlement type resolved for
 * a user and cost center. The six reservation and transaction operations first call
 * getRequestData, which fetches or creates the user's entitlement mapping and, for non-personal
 * mappings, uses the shared subject's guid as the subject id while keeping the user id for
 * tracking. Quota paths convert string selectors into quota identifiers and turn exceptions into
 * OperationResult error values; payment paths hand their arguments straight to the
 * micro-transaction service. Entitlement lookups build a resource describing available quota or
 * customer balances, and fall back to a NONE resource when the underlying subject is not enabled.
 */
package com.bridalio.vault.engine.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.quota.api.OperationRequest;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.quota.shared.exception.IllegalIdempotencyException;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;
import com.bridalio.vault.api.CustomerInfo;
import com.bridalio.vault.api.CustomerInfoService;
import com.bridalio.vault.api.MicroTransactionService;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.engine.OperationResult;
import com.bridalio.vault.engine.quota.QuotaEngineService;
import com.bridalio.vault.engine.quota.QuotaOperationRequest;
import com.bridalio.vault.engine.quota.SubjectQuotas;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementManagementService;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.paymentsystem.CustomerBalanceInfoService;
import com.bridalio.vault.service.scheduling.TriggerUtil;
import com.bridalio.vault.subject.SharedSubject;
import com.bridalio.vault.subject.SubjectAdministrationService;
import com.bridalio.vault.web.api.entitlement.v1.EntitlementResource;
import com.bridalio.vault.web.api.entitlement.v1.IdentifierResource;
import com.bridalio.vault.web.api.entitlement.v1.NoneEntitlementResource;
import com.bridalio.vault.web.api.entitlement.v1.PaymentEntitlementResource;
import com.bridalio.vault.web.api.entitlement.v1.QuotaEntitlementResource;
import com.bridalio.vault.web.api.entitlement.v1.QuotaObjectResource;
import com.bridalio.vault.web.api.entitlement.v1.ReservationApiController;
import com.bridalio.vault.web.api.entitlement.v1.UnlimitedEntitlementResource;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class EntitlementEngineServiceImpl implements EntitlementEngineService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementEngineServiceImpl.class);

    /**
     * Handles every quota-side operation: reservations, settlement, cancellation, one-step
     * transactions and quota queries.
     */
    @Autowired
    private QuotaEngineService quotaEngineService;

    /**
     * Backs every PAYMENT entitlement operation; its results are returned unchanged and its
     * exceptions are not caught here.
     */
    @Autowired
    private MicroTransactionService paymentMicroTransactionService;

    /**
     * Resolves the user's entitlement mapping, creating one when absent; every public path starts
     * here.
     */
    @Autowired
    private EntitlementManagementService entitlementManagementService;

    /**
     * Used only for personal PAYMENT mappings; shared mappings build CustomerInfo locally in
     * getSharedCustomerInfo.
     */
    @Autowired
    private CustomerInfoService customerInfoService;

    /**
     * Supplies quota subjects by guid and their available quotas keyed by identifier sets.
     */
    @Autowired
    private QuotaSubjectAdministrationService quotaSubjectAdministrationService;

    /**
     * Finds shared subjects either by external cost center id or by the mapping's value.
     */
    @Autowired
    private SubjectAdministrationService subjectAdministrationService;

    /**
     * Provides the active API user of a merchant, which the balance calculation for shared
     * customers needs.
     */
    @Autowired
    private ApiUserAdministrationService apiUserAdministrationService;

    @Autowired
    private CustomerBalanceInfoService balanceInfoService;

    /**
     * QUOTA and PAYMENT receive subjectId as the account and userTrackingId as the user; for a
     * personal mapping that is the user id and null. Only QUOTA uses the quotas set and only
     * PAYMENT uses amount and merchantId. UNLIMITED returns a marker result without touching
     * either engine, and NONE or any other type throws UnsupportedEntitlementException.
     */
    @Override
    public OperationResult createReservation(String userId, String costCenterId,
                                             String transactionId, String reservationId, BigDecimal amount,
                                             Set<OperationRequest> quotas, String description, Long merchantId, Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return createQuotaReservation(requestData.subjectId, requestData.userTrackingId,
                    transactionId, reservationId, description, quotas, metadata);
            case PAYMENT:
                return createPaymentReservation(requestData.subjectId, requestData.userTrackingId,
                    transactionId, reservationId, amount, description, merchantId, metadata);
            case UNLIMITED:
                return OperationResult.unlimitedEntitlement();
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * The QUOTA branch identifies the reservation only by transaction and reservation id, so the
     * resolved subject is not passed on. The PAYMENT branch makes the same reserve call as
     * createPaymentReservation.
     */
    @Override
    public OperationResult incrementReservation(String userId, String costCenterId, String transactionId,
                                                String reservationId, BigDecimal amount, Set<OperationRequest> quotas,
                                                String description, Long merchantId, Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return incrementQuotaReservation(transactionId, reservationId, description, quotas, metadata);
            case PAYMENT:
                return incrementPaymentReservation(requestData.subjectId, requestData.userTrackingId,
                    transactionId, reservationId, amount, description, merchantId, metadata);
            case UNLIMITED:
                return OperationResult.unlimitedEntitlement();
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * QUOTA receives the whole mapping; PAYMENT receives userTrackingId as its user argument,
     * which is null for personal mappings. The state chooses settle or cancel inside the helpers.
     */
    @Override
    public OperationResult changeReservationState(String userId, String costCenterId, String transactionId,
                                                  ReservationApiController.ReservationState state, BigDecimal amount,
                                                  Set<OperationRequest> quotas,
                                                  String description, Long merchantId, Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return changeQuotaReservationState(transactionId, state, quotas,
                    description, requestData.entitlementMapping, metadata);
            case PAYMENT:
                return changePaymentReservationState(requestData.userTrackingId, transactionId, state, amount,
                    description, merchantId, metadata);
            case UNLIMITED:
                return OperationResult.unlimitedEntitlement();
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * There is no UNLIMITED case here, so UNLIMITED and NONE both end in
     * UnsupportedEntitlementException. QUOTA asks the quota engine for the reserved value, PAYMENT
     * asks for the reserved amount at the given merchant.
     */
    @Override
    public ReservationAmount getReservationAmount(String transactionId, String userId, String costCenterId,
                                                  Long merchantId, Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return ReservationAmount.quota(quotaEngineService.getReservationValue(transactionId));
            case PAYMENT:
                return ReservationAmount.payment(paymentMicroTransactionService.getReservedAmount(transactionId, merchantId));
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * The resolved subject is used only to pick the branch; both cancel helpers work from the
     * transaction and reservation ids.
     */
    @Override
    public OperationResult cancelReservation(String userId, String costCenterId, String transactionId,
                                             String reservationId, Long merchantId, Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return cancelQuotaReservation(transactionId, reservationId, metadata);
            case PAYMENT:
                return cancelPaymentReservation(transactionId, reservationId, merchantId, metadata);
            case UNLIMITED:
                return OperationResult.unlimitedEntitlement();
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * Charges in one call without a prior reservation; QUOTA also passes the mapping to the quota
     * engine, PAYMENT passes the amount and merchant.
     */
    @Override
    public OperationResult oneStepTransaction(String userId, String costCenterId, String transactionId, BigDecimal amount,
                                              Set<OperationRequest> quotas, String description, Long merchantId,
                                              Metadata metadata) {
        RequestData requestData = getRequestData(userId, costCenterId, metadata);
        switch (requestData.entitlement.getType()) {
            case QUOTA:
                return oneStepQuotaTransaction(requestData.subjectId, requestData.userTrackingId, transactionId, quotas,
                        description, requestData.entitlementMapping, metadata);
            case PAYMENT:
                return oneStepPaymentTransaction(requestData.subjectId, requestData.userTrackingId, transactionId,
                        amount, description, merchantId, metadata);
            case UNLIMITED:
                return OperationResult.unlimitedEntitlement();
            default:
                throw new UnsupportedEntitlementException();
        }
    }

    /**
     * Unlike the reservation operations, this goes through getEntitlementMapping, which retries
     * the mapping lookup once.
     */
    @Override
    public EntitlementResource getEntitlementResource(String userId, String costCenterId, Long merchantId,
                                                      Metadata metadata) {
        LOGGER.debug("Attempt to get entitlement for subject [{}/{}] with metadata [{}].", userId, costCenterId, metadata);
        return getEntitlementResource(getEntitlementMapping(userId, costCenterId, metadata), userId,
            merchantId, metadata);
    }

    /**
     * Only QUOTA mappings are accepted. A personal mapping uses the user id directly as the quota
     * subject id, while a shared one is resolved through the cost center's external id, not
     * through the mapping value as the entitlement resource path does.
     */
    @Override
    public SubjectQuotas getSubjectQuotas(String userId, String costCenterId, Metadata metadata) {
        final String subjectId;
        final EntitlementMapping mapping = getEntitlementMapping(userId, costCenterId, metadata);
        if (mapping.getEntitlement().getType() != EntitlementType.QUOTA) {
            throw new IllegalInputException("Unexpected entitlement type",
                ErrorMessageKey.UNSUPPORTED_ENTITLEMENT);
        }
        if (mapping.getTargetType() == EntitlementTargetType.PERSONAL) {
            subjectId = userId;
        } else {
            final SharedSubject sharedSubject = subjectAdministrationService
                .findSharedSubjectByExternalId(costCenterId);
            subjectId = sharedSubject.getGuid();
        }
        return quotaEngineService.getSubjectQuotas(subjectId);
    }

    /**
     * If getOrCreate fails with a DataIntegrityViolationException, the failure is logged at debug
     * and the same call is repeated once; an exception from the second attempt propagates to the
     * caller. Every successful resolution is logged at info with the mapping id and type.
     */
    private EntitlementMapping getEntitlementMapping(String userId, String costCenterId, Metadata metadata) {
        EntitlementMapping entitlementMapping;
        try {
            entitlementMapping = entitlementManagementService.getOrCreateUserEntitlementMapping(userId,
                costCenterId, metadata);
        } catch (DataIntegrityViolationException e) {
            LOGGER.debug("An error has occurred during creating of a user to entitlement mapping.", e);
            entitlementMapping = entitlementManagementService.getOrCreateUserEntitlementMapping(userId,
                costCenterId, metadata);
        }
        LOGGER.info("Subject [{}] has assigned entitlement mapping [{}/{}]", userId, entitlementMapping.getId(),
            entitlementMapping.getEntitlement().getType());
        return entitlementMapping;
    }

    /**
     * NONE yields an empty NONE resource; a type outside the four handled cases throws
     * EntitlementNotFoundException with the user id formatted into the message.
     */
    private EntitlementResource getEntitlementResource(EntitlementMapping entitlementMapping,
                                                       String userId, Long merchantId, Metadata metadata) {
        EntitlementType type = entitlementMapping.getEntitlement().getType();
        switch (type) {
            case QUOTA:
                return quotaEntitlement(userId, entitlementMapping);
            case PAYMENT:
                return paymentEntitlement(userId, entitlementMapping, merchantId, metadata);
            case UNLIMITED:
                LOGGER.debug("Type of entitlement for subject [{}] is UNLIMITED.", userId);
                return new UnlimitedEntitlementResource();
            case NONE:
                LOGGER.debug("Type of entitlement for subject [{}] is NONE.", userId);
                return new NoneEntitlementResource();
            default:
                throw new EntitlementNotFoundException("No entitlement found for userId [%s].", userId);
        }
    }

    /**
     * A quota subject in any state other than ENABLED is reported as NONE rather than QUOTA, so
     * callers never see quota figures for a disabled subject.
     */
    private EntitlementResource quotaEntitlement(String userId, EntitlementMapping entitlementMapping) {
        QuotaSubjectInfo quotaSubjectInfo = getQuotaSubjectInfo(userId, entitlementMapping);
        if (quotaSubjectInfo.getState() != QuotaSubjectInfo.QuotaSubjectState.ENABLED) {
            LOGGER.warn("Subject [{}] is not enabled -> NONE entitlement is returned instead of QUOTA.", userId);
            return new NoneEntitlementResource();
        }
        LOGGER.debug("QUOTA entitlement is selected for subject [{}].", userId);
        // Each entry of the available-quota map becomes one QuotaObjectResource, and the mapping's
        // target type is carried along so the caller can tell personal from shared quota.
        return new QuotaEntitlementResource(getQuotaObjectResource(
            quotaSubjectInfo.getAvailableQuota()), entitlementMapping.getTargetType());
    }

    /**
     * Same rule as for quota: a customer that is not ENABLED yields a NONE resource instead of
     * PAYMENT.
     */
    private EntitlementResource paymentEntitlement(String userId, EntitlementMapping entitlementMapping,
                                                   Long merchantId, Metadata metadata) {
        CustomerInfo customerInfo = getCustomerInfo(userId, entitlementMapping, merchantId, metadata);
        if (customerInfo.getState() != CustomerInfo.CustomerState.ENABLED) {
            LOGGER.warn("Subject [{}] is not enabled -> NONE entitlement is returned instead of PAYMENT.", userId);
            return new NoneEntitlementResource();
        }
        LOGGER.debug("PAYMENT entitlement is selected for subject [{}].", userId);
        return new PaymentEntitlementResource(customerInfo, entitlementMapping.getTargetType());
    }

    /**
     * PERSONAL mappings look up the customer by user id; any other target type is treated as
     * shared and resolved through the mapping value.
     */
    private CustomerInfo getCustomerInfo(String userId, EntitlementMapping entitlementMapping, Long merchantId,
                                        Metadata metadata) {
        if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL) {
            return customerInfoService.getCustomerInfo(userId, merchantId, metadata);
        }
        return getSharedCustomerInfo(entitlementMapping, merchantId, metadata);
    }

    /**
     * Builds CustomerInfo from the shared subject's customer. The virtual balance is null when the
     * customer has no virtual account for this merchant. The next recharge time comes from the
     * first periodic recharge whose merchant id equals merchantId, so merchantId must be non-null
     * once any recharge exists, since equals is called on it.
     */
    private CustomerInfo getSharedCustomerInfo(EntitlementMapping entitlementMapping, Long merchantId,
                                               Metadata metadata) {
        SharedSubject sharedSubject = subjectAdministrationService.getSharedSubject(entitlementMapping.getValue());
        Customer customer = sharedSubject.getCustomer();
        PersonalMoneyAccount personalMoneyAccount = customer.getPersonalMoneyAccount();
        VirtualMoneyAccount virtualAccount = customer.getVirtualAccountFor(merchantId);
        BigDecimal virtualBalance = virtualAccount == null ? null : virtualAccount.getBalance();
        Optional<DateTime> nextRechargeFireTime = customer.getPeriodicRecharges().stream()
            .filter(r -> merchantId.equals(r.getMerchant().getId()))
            .findFirst()
            .map(this::getNextFireTime);
        // Available and personal balances come from the balance service, computed for the
        // merchant's active API user rather than read from the accounts directly.
        BalanceInfo balancesInfo = balanceInfoService.getBalanceInfo(customer,
            apiUserAdministrationService.getActiveApiUser(merchantId), metadata);
        // The customer state is mapped by enum name, so each customer state must have a same-named
        // CustomerInfo.CustomerState constant or valueOf throws IllegalArgumentException.
        return new CustomerInfo(customer.getGuid(),
            CustomerInfo.CustomerState.valueOf(customer.getState().name()),
            balancesInfo.getAvailableBalance(),
            balancesInfo.getPersonalBalance(),
            personalMoneyAccount.getMinimumBalance(),
                virtualBalance,
            customer.getDebts(),
            nextRechargeFireTime.orElse(null)
        );
    }

    /**
     * The next fire time is derived from the recharge's period and start date, not from a stored
     * schedule.
     */
    private DateTime getNextFireTime(PeriodicRecharge recharge) {
        return TriggerUtil.getNextFireTime(recharge.getPeriod(), recharge.getStartDate());
    }

    /**
     * For PERSONAL mappings the user id doubles as the quota subject guid.
     */
    private QuotaSubjectInfo getQuotaSubjectInfo(String userId, EntitlementMapping entitlementMapping) {
        if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL) {
            return getQuotaSubjectInfo(userId);
        }
        return getSharedQuotaSubjectInfo(entitlementMapping);
    }

    /**
     * The mapping value identifies the shared subject, whose attached quota subject supplies guid,
     * state and available quota.
     */
    private QuotaSubjectInfo getSharedQuotaSubjectInfo(EntitlementMapping entitlementMapping) {
        SharedSubject sharedSubject = subjectAdministrationService.getSharedSubject(entitlementMapping.getValue());
        QuotaSubject quotaSubject = sharedSubject.getQuotaSubject();
        // The state is converted by enum name, like the customer state, so the quota subject's
        // state names must match QuotaSubjectInfo.QuotaSubjectState.
        return new QuotaSubjectInfo(quotaSubject.getGuid(), QuotaSubjectInfo.QuotaSubjectState.valueOf(quotaSubject.getState().name()),
            getAvailableQuota(quotaSubject.getGuid()));
    }

    /**
     * Re-keys the quotas by identifier names, e.g. a key holding identifiers named "a" and "b"
     * with value 10 becomes the key {"a","b"} with value 10. Two keys whose identifiers share the
     * same names collapse into one entry, and the later one in iteration order wins. Any exception
     * is rethrown as RequestProcessingException carrying only the original message.
     */
    private Map<Set<String>, BigInteger> getAvailableQuota(String quotaSubjectGuid) {
        try {
            Map<Set<QuotaIdentifier>, BigInteger> availableQuotas = quotaSubjectAdministrationService
                .getAvailableQuotas(quotaSubjectGuid);
            Map<Set<String>, BigInteger> result = new HashMap<>();
            for (Map.Entry<Set<QuotaIdentifier>, BigInteger> entry : availableQuotas.entrySet()) {
                Set<String> identifiers = entry.getKey().stream()
                    .map(QuotaIdentifier::getName)
                    .collect(Collectors.toSet());
                result.put(identifiers, entry.getValue());
            }
            return result;
        } catch (Exception e) {
            throw new RequestProcessingException(e.getMessage());
        }
    }

    /**
     * The list order follows the map's iteration order, which for the HashMap built above is
     * unspecified.
     */
    private List<QuotaObjectResource> getQuotaObjectResource(Map<Set<String>, BigInteger> availableQuota) {
        List<QuotaObjectResource> quotas = Lists.newArrayList();
        availableQuota.forEach((k, v) -> quotas.add(new QuotaObjectResource(getIdentifiers(k), v)));
        return quotas;
    }

    private List<IdentifierResource> getIdentifiers(Set<String> identifiers) {
        return identifiers.stream().map(IdentifierResource::new).collect(Collectors.toList());
    }

    /**
     * Delegates to the micro-transaction cancel with null as the fourth argument; results and
     * exceptions pass through unchanged.
     */
    private OperationResult cancelPaymentReservation(String transactionId, String reservationId,
                                                     Long merchantId, Metadata metadata) {
        return paymentMicroTransactionService.cancelReservation(merchantId, transactionId,
            reservationId, null, metadata);
    }

    /**
     * The engine call's result is not inspected, so success always maps to ok.
     * IllegalIdempotencyException becomes a processing error and any other exception becomes a
     * wrong-input result, so no exception leaves this method.
     */
    private OperationResult cancelQuotaReservation(String transactionId, String reservationId,
                                                   Metadata metadata) {
        try {
            quotaEngineService.cancelReservationRecord(transactionId, reservationId, null,
                metadata);
            return OperationResult.ok();
        } catch (IllegalIdempotencyException e) {
            return OperationResult.processingError(e.getMessage());
        } catch (Exception e) {
            return OperationResult.wrongInput(e.getMessage());
        }
    }

    /**
     * The catch order matters: IllegalIdempotencyException must be tested before the general
     * Exception to be reported as a processing error rather than wrong input. The same translation
     * is used by every quota helper.
     */
    private OperationResult createQuotaReservation(String accountId, String userId, String transactionId,
                                                   String reservationId, String description,
                                                   Set<OperationRequest> quotas, Metadata metadata) {
        try {
            return quotaEngineService.createReservation(accountId, userId, transactionId, reservationId,
                description, mapOperationRequest(quotas), metadata);
        } catch (IllegalIdempotencyException e) {
            return OperationResult.processingError(e.getMessage());
        } catch (Exception e) {
            return OperationResult.wrongInput(e.getMessage());
        }
    }

    /**
     * No exception translation here: failures from reserve propagate to the caller, unlike the
     * quota helpers.
     */
    private OperationResult createPaymentReservation(String accountId, String userId, String transactionId,
                                                     String reservationId, BigDecimal amount, String description,
                                                     Long merchantId, Metadata metadata) {
        return paymentMicroTransactionService.reserve(accountId, userId, merchantId, transactionId, reservationId,
            amount, description, metadata);
    }

    /**
     * Quota selectors are converted with mapOperationRequest before the call, so malformed
     * selectors fail inside the try and come back as wrong input.
     */
    private OperationResult incrementQuotaReservation(String transactionId, String reservationId,
                                                      String description, Set<OperationRequest> quotas,
                                                      Metadata metadata) {
        try {
            return quotaEngineService.incrementReservation(transactionId, reservationId,
                mapOperationRequest(quotas), description, metadata);
        } catch (IllegalIdempotencyException e) {
            return OperationResult.processingError(e.getMessage());
        } catch (Exception e) {
            return OperationResult.wrongInput(e.getMessage());
        }
    }

    /**
     * Uses the same reserve call as creation, so the payment service receives the same arguments
     * for creating and for incrementing.
     */
    private OperationResult incrementPaymentReservation(String accountId, String userId, String transactionId,
                                                        String reservationId, BigDecimal amount,
                                                        String description, Long merchantId, Metadata metadata) {
        return paymentMicroTransactionService.reserve(accountId, userId, merchantId, transactionId, reservationId,
            amount, description, metadata);
    }

    /**
     * SETTLED settles with the converted quota requests; CANCELLED ignores the quotas and cancels
     * the whole transaction. Any other state throws IllegalArgumentException, and a null state
     * throws NullPointerException at the switch before reaching default.
     */
    private OperationResult changeQuotaReservationState(String transactionId,
                                                        ReservationApiController.ReservationState state,
                                                        Set<OperationRequest> quotas, String description,
                                                        EntitlementMapping entitlementMapping, Metadata metadata) {
        switch (state) {
            case SETTLED:
                try {
                    return quotaEngineService.settleReservation(transactionId, mapOperationRequest(quotas),
                        description, metadata);
                } catch (IllegalIdempotencyException e) {
                    return OperationResult.processingError(e.getMessage());
                } catch (Exception e) {
                    return OperationResult.wrongInput(e.getMessage());
                }
            case CANCELLED:
                try {
                    return quotaEngineService.cancelReservation(transactionId,
                        description, metadata);
                } catch (IllegalIdempotencyException e) {
                    return OperationResult.processingError(e.getMessage());
                } catch (Exception e) {
                    return OperationResult.wrongInput(e.getMessage());
                }
            default:
                throw new IllegalArgumentException("Unknown reservation state: " + state);
        }
    }

    /**
     * SETTLED passes the amount to settle; CANCELLED drops it. The user argument is the tracking
     * id chosen by the caller, and exceptions from the payment service propagate.
     */
    private OperationResult changePaymentReservationState(String userId, String transactionId,
                                                          ReservationApiController.ReservationState state,
                                                          BigDecimal amount,
                                                          String description, Long merchantId, Metadata metadata) {
        switch (state) {
            case SETTLED:
                return paymentMicroTransactionService.settle(userId, merchantId, transactionId, amount, description, metadata);
            case CANCELLED:
                return paymentMicroTransactionService.cancelTransaction(userId, merchantId,
                        transactionId, description, metadata);
            default:
                throw new IllegalArgumentException("Unknown reservation state: " + state);
        }
    }

    /**
     * The only quota helper that passes the entitlement mapping on to the engine; errors are
     * translated as in the other quota helpers.
     */
    private OperationResult oneStepQuotaTransaction(String accountId, String userId, String transactionId,
                                                   Set<OperationRequest> quotas, String description,
                                                    EntitlementMapping entitlementMapping,
                                                   Metadata metadata) {
        try {
            return quotaEngineService.oneStepTransaction(accountId, userId, transactionId,
                mapOperationRequest(quotas), description, entitlementMapping, metadata);
        } catch (IllegalIdempotencyException e) {
            return OperationResult.processingError(e.getMessage());
        } catch (Exception e) {
            return OperationResult.wrongInput(e.getMessage());
        }
    }

    /**
     * Charges the amount directly with pay, skipping the reservation step; results and exceptions
     * pass through.
     */
    private OperationResult oneStepPaymentTransaction(String accountId, String userId, String transactionId,
                                                     BigDecimal amount, String description, Long merchantId,
                                                     Metadata metadata) {
        return paymentMicroTransactionService.pay(accountId, userId, merchantId, transactionId, amount,
            description, metadata);
    }

    /**
     * For user "u1" on a shared cost center "cc7", subjectId becomes the guid of the subject found
     * by external id "cc7" and userTrackingId becomes "u1"; for a personal mapping subjectId is
     * "u1" and userTrackingId is null. Unlike getEntitlementMapping, a
     * DataIntegrityViolationException here is not retried.
     */
    private RequestData getRequestData(String userId, String costCenterId, Metadata metadata) {
        EntitlementMapping entitlementMapping = entitlementManagementService
            .getOrCreateUserEntitlementMapping(userId, costCenterId, metadata);
        if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL) {
            return new RequestData(entitlementMapping, userId, null);
        }
        SharedSubject subject = subjectAdministrationService.findSharedSubjectByExternalId(costCenterId);
        return new RequestData(entitlementMapping, subject.getGuid(), userId);
    }

    /**
     * Carries the resolved mapping plus the ids chosen for it; entitlement is read from the
     * mapping once in the constructor so the switches read it directly.
     */
    private static class RequestData {
        Entitlement entitlement;
        EntitlementMapping entitlementMapping;
        String subjectId;
        String userTrackingId;

        RequestData(EntitlementMapping entitlementMapping, String subjectId, String userTrackingId) {
            this.entitlementMapping = entitlementMapping;
            this.entitlement = entitlementMapping.getEntitlement();
            this.subjectId = subjectId;
            this.userTrackingId = userTrackingId;
        }
    }

    /**
     * Each selector of string identifiers is converted into quota identifiers and paired with its
     * value; an empty set gives an empty set, and requests that turn out equal collapse into one
     * in the HashSet.
     */
    private Set<QuotaOperationRequest> mapOperationRequest(Set<OperationRequest> selectors) {
        Set<QuotaOperationRequest> result = new HashSet<>();
        for (OperationRequest request : selectors) {
            result.add(QuotaOperationRequest.of(IdentifierUtil.fromStringIdentifiersToIdentifiers(request.getSelector()),
                request.getValue()));
        }
        return result;
    }

    /**
     * Loads the subject to read its state, then getAvailableQuota queries quotas by the same guid
     * in a separate call.
     */
    private QuotaSubjectInfo getQuotaSubjectInfo(String quotaSubjectGuid) throws RequestProcessingException {
        QuotaSubject quotaSubject = quotaSubjectAdministrationService.getByGuid(quotaSubjectGuid);
        return new QuotaSubjectInfo(
            quotaSubjectGuid,
            QuotaSubjectInfo.QuotaSubjectState.valueOf(quotaSubject.getState().name()),
            getAvailableQuota(quotaSubjectGuid)
        );
    }
}
