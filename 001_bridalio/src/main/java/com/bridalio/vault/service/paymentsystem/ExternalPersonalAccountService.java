/*
 * Adapts the personal-account operations to an external payment provider by turning each call into
 * a provider request that carries the account's provider-side id and the caller's metadata. Each
 * operation sends its request inside a try block, wraps any RuntimeException in
 * ExternalPaymentProviderException, and then passes the returned OperationResult to
 * processOperationResult, which maps non-OK statuses to domain exceptions. The provider objects
 * and capability flags are resolved once in init, so every other method relies on init having run
 * first. Reservations also register a Spring transaction callback that cancels the provider-side
 * reservation if the surrounding local transaction rolls back.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.api.UserNotRegisteredException;
import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.exception.DuplicateReservationException;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.paymentprovider.spi.BalanceInfoRequest;
import com.bridalio.vault.paymentprovider.spi.BalanceManagementProvider;
import com.bridalio.vault.paymentprovider.spi.CancellationRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.DebtSettlementProvider;
import com.bridalio.vault.paymentprovider.spi.DebtSettlementRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.DepositRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.OperationResult;
import com.bridalio.vault.paymentprovider.spi.OperationStatus;
import com.bridalio.vault.paymentprovider.spi.PaymentProvider;
import com.bridalio.vault.paymentprovider.spi.PaymentProviderFactory;
import com.bridalio.vault.paymentprovider.spi.PaymentProviderRegistrar;
import com.bridalio.vault.paymentprovider.spi.PaymentRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.RefundRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.ReservationRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.SettlementInfoRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.SettlementRequestWithMetadata;
import com.bridalio.vault.paymentprovider.spi.WithdrawalRequestWithMetadata;
import com.bridalio.vault.service.scheduling.SchedulingService;
import com.bridalio.vault.service.transaction.InsufficientBalanceException;
import com.bridalio.vault.util.monitoring.Monitor;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Service for remote user account manipulation - for use with components that support API for remote manipulation, such as BridaLio Payment System.
 */
public class ExternalPersonalAccountService implements PersonalAccountService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalPersonalAccountService.class);

    /**
     * True only when the paymentSystem.type property equals the literal 'external-payment-system';
     * this flag enables the rollback cancellation hook and the user-registration check in
     * getBalanceInfo.
     */
    @Value(value = "#{'${paymentSystem.type}' == 'external-payment-system'}")
    private boolean isUsedExternalPaymentSystem;

    @Autowired
    private PaymentProviderFactory paymentProviderFactory;

    @Autowired
    private SchedulingService schedulingService;

    @Autowired
    private IncidentService incidentService;

    /**
     * Resolved from the factory in init; used for payments, reservations, settlements,
     * cancellations, refunds and balance queries.
     */
    private PaymentProvider paymentProvider;

    /**
     * Null when the factory offers no debt settlement support, which is what the
     * supportsDebtSettlement flag records.
     */
    private DebtSettlementProvider debtSettlementProvider;

    /**
     * May be null; deposit and withdraw call it without a null check, so callers should consult
     * supportsDeposits or supportsWithdrawals first.
     */
    private BalanceManagementProvider balanceManagementProvider;

    private boolean supportsDebtSettlement;

    private boolean supportsDeposits;

    private boolean supportsWithdrawals;

    /**
     * Runs after field injection, so paymentProviderFactory is set. The three flags are computed
     * once here and not refreshed later. For example, a balance provider that supports deposits
     * but not withdrawals gives supportsDeposits true and supportsWithdrawals false, and a null
     * balance provider makes both false.
     */
    @PostConstruct
    protected void init() {
        paymentProvider = paymentProviderFactory.getPaymentProvider();
        debtSettlementProvider = paymentProviderFactory.getDebtSettlementProvider();
        balanceManagementProvider = paymentProviderFactory.getBalanceManagementProvider();
        supportsDebtSettlement = debtSettlementProvider != null;
        supportsDeposits = balanceManagementProvider != null && balanceManagementProvider.supportsDeposits();
        supportsWithdrawals = balanceManagementProvider != null && balanceManagementProvider.supportsWithdrawals();
    }

    @Override
    @Monitor
    public BalanceInfo getBalanceInfo(final PersonalMoneyAccount personalAccount, final Metadata metadata) {
        com.bridalio.vault.paymentprovider.spi.BalanceInfo balanceInfo;

        try {
            LOGGER.debug("Sending getBalance request for account with id [{}] and metadata [{}]", personalAccount.getPaymentProviderAccountId(), metadata);
            BalanceInfoRequest request = new BalanceInfoRequest(personalAccount.getPaymentProviderAccountId(), metadata.getMetadata());
            balanceInfo = paymentProvider.getBalance(request);
            LOGGER.debug("Received response [{}]", balanceInfo);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred while getting an external provider balance for external account id [{}], metadata:[{}]",
                    e.getMessage(), personalAccount.getPaymentProviderAccountId(), metadata);
            throw new ExternalPaymentProviderException(e);
        }

        // A null balance means the provider does not know the account. It becomes
        // UserNotRegisteredException only when the external system is active and the provider is a
        // PaymentProviderRegistrar; in every other case it becomes EntityNotFoundException.
        if (balanceInfo == null) {
            if (isUsedUserRegistrablePaymentProvider()) {
                throw new UserNotRegisteredException("User [%s] is not registered to a provider.",
                        ErrorMessageKey.INVALID_MONEY_ACCOUNT_ID, personalAccount.getPaymentProviderAccountId());
            }
            throw new EntityNotFoundException("Account not found: [%s]", ErrorMessageKey.INVALID_MONEY_ACCOUNT_ID, personalAccount.getPaymentProviderAccountId());
        }

        //only available balance is supported currently
        return new BalanceInfo(balanceInfo.getAvailableAmount(), balanceInfo.getAvailableAmount());
    }

    @Override
    @Monitor
    public void pay(final PersonalMoneyAccount personalAccount, final String transactionId,
                    final BigDecimal amount, final String description, final Metadata metadata) {
        PaymentRequestWithMetadata request =
                new PaymentRequestWithMetadata(personalAccount.getPaymentProviderAccountId(), transactionId, amount, description, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending payment request [{}]", request);
            result = paymentProvider.pay(request);
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider payment [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        // Runs outside the try block so the domain exceptions it throws reach the caller
        // unwrapped.
        processOperationResult(result);
    }

    @Override
    @Monitor
    public void reserve(final PersonalMoneyAccount personalAccount, final String transactionId, final String reservationId,
                        final BigDecimal amount, final String description, final Metadata metadata) {
        ReservationRequestWithMetadata request =
                new ReservationRequestWithMetadata(personalAccount.getPaymentProviderAccountId(), transactionId, reservationId, amount, description, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending reserve request [{}]", request);
            // The rollback cancellation is registered right after the reserve call returns and
            // before its status is checked, so a reservation that the provider answered with a
            // non-OK status still has a cancel hook for the case where the local transaction rolls
            // back.
            result = paymentProvider.reserve(request);
            // The cancellation request carries the same account, transaction and reservation ids
            // as the reservation, so a rollback cancels exactly this reservation. Spring refuses a
            // registration when transaction synchronization is not active, and that exception is
            // wrapped like a provider failure.
            cancelExternalReservationOnRollback(new CancellationRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                    transactionId, reservationId, description, metadata.getMetadata()));
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider reservation [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);
    }

    @Override
    @Monitor
    public void settle(final PersonalMoneyAccount personalAccount, final OpenTransaction openTransaction,
                       final BigDecimal amount, final String description, final Metadata metadata) {

        SettlementRequestWithMetadata request = new SettlementRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                openTransaction.getProvidedId(), amount, description, metadata.getMetadata());

        OperationResult result;
        try {
            // Asks the provider whether this transaction is already settled. An OK answer is
            // reused as the result and no second settle request is sent, so repeating settle for
            // the same transaction does not settle twice.
            OperationResult settlementResult = getSettlement(personalAccount.getPaymentProviderAccountId(), openTransaction.getProvidedId(), metadata);
            if (settlementResult.getStatus() == OperationStatus.OK) {
                result = settlementResult;
            } else {
                LOGGER.debug("Sending settle request [{}]", request);
                result = paymentProvider.settle(request);
                LOGGER.debug("Received response [{}]", result);
            }

        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider settlement [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);
    }

    @Override
    @Monitor
    public void cancelTransaction(final PersonalMoneyAccount personalAccount, final OpenTransaction openTransaction,
                                  final String description, final Metadata metadata) {
        // Uses the constructor without a reservation id, so the request cancels at the transaction
        // level. cancelReservation uses the variant that also takes a reservation id.
        CancellationRequestWithMetadata request = new CancellationRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                openTransaction.getProvidedId(), description, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending cancel request [{}]", request);
            result = paymentProvider.cancel(request);
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider transaction cancellation [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);
    }

    @Override
    @Monitor
    public void cancelReservation(final PersonalMoneyAccount personalAccount, final Reservation reservation,
                                  final String description, final Metadata metadata) {

        CancellationRequestWithMetadata request = new CancellationRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                reservation.getOpenTransaction().getProvidedId(), reservation.getProvidedId(), description, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending cancel request [{}]", request);
            result = paymentProvider.cancel(request);
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider reservation cancellation [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        // RESERVATION_NOT_FOUND is handled here before processOperationResult, which would
        // otherwise throw EntityNotFoundException. The cancellation is treated as done, and an
        // incident and a warning are recorded instead. A null result falls through to
        // processOperationResult and is rejected there.
        if (Objects.nonNull(result) && OperationStatus.RESERVATION_NOT_FOUND == result.getStatus()) {
            // The trailing null is passed as the incident's last argument. The %n sequences in the
            // format string become platform line separators in the incident text.
            incidentService.info(IncidentSource.GENERIC,
                    "A reservation not found error occurred (in ext payment sys)!",
                    String.format("The external payment system has thrown a RESERVATION_NOT_FOUND exception!"
                            + "Verify your external payment system settings to avoid this error in the future - "
                            + "its transaction expiration period must be longer by a minimum of one day from the settings of the YPS! "
                            + "(BridaLio Payment System > Expiration of reservations) %nAfter updating your external payment system settings, this incident can simply be ignored. "
                            + "%nTechnical details: %n%s", request), null);
            LOGGER.warn("A RESERVATION_NOT_FOUND error occurred but it has been suppressed on purpose! It is most likely caused by a shorter transaction expiration period "
                    + "in the external provider, please, verify the settings, it must be longer by a one day at minimum to avoid this issue." + request);
        } else {
            processOperationResult(result);
        }
    }

    @Override
    @Monitor
    public void refund(final PersonalMoneyAccount personalAccount, final String transactionId, final String requestId, final BigDecimal amount,
                       final String description, final Metadata metadata) {
        RefundRequestWithMetadata request = new RefundRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                transactionId, requestId, amount, description, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending refund request [{}]", request);
            result = paymentProvider.refund(request);
            LOGGER.debug("Received response [{}]", result);

        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider refund [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }

        processOperationResult(result);
    }

    @Override
    @Monitor
    public void deposit(final PersonalMoneyAccount personalAccount, final BigDecimal amount, final Channel channel, final String transactionId,
                        final String description, final Metadata metadata) {
        // The channel is sent as its enum constant name, not its ordinal.
        DepositRequestWithMetadata request = new DepositRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                amount, channel.name(), description, transactionId, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending deposit request [{}]", request);
            // Goes to the balance management provider, not the payment provider. If none was
            // configured the field is null, and the resulting NullPointerException is caught and
            // wrapped below.
            result = balanceManagementProvider.deposit(request);
            LOGGER.debug("Received response [{}]", result);

        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider deposit [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);
    }

    @Override
    @Monitor
    public void withdraw(final PersonalMoneyAccount personalAccount, final BigDecimal amount, final Channel channel, final String transactionId,
                         final String description, final Metadata metadata) {
        WithdrawalRequestWithMetadata request = new WithdrawalRequestWithMetadata(personalAccount.getPaymentProviderAccountId(),
                amount, channel.name(), description, transactionId, metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending withdraw request [{}]", request);
            result = balanceManagementProvider.withdraw(request);
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider withdrawal [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);
    }

    @Override
    @Monitor
    public boolean depositWillExceedMaximumLimit(final Customer customer, final BigDecimal amount) {
        return false;
    }

    @Override
    @Monitor
    public void onDebtCreated(final Customer customer) {
        // Schedules a debt write-off for the customer right away, passing 0 as the scheduling
        // argument; nothing is sent to the provider here.
        schedulingService.scheduleDebtWriteOff(customer, 0);
    }

    @Override
    @Monitor
    public BigDecimal settleDebt(final PersonalMoneyAccount personalAccount, final BigDecimal amount, final Metadata metadata) {
        // The description field is sent as an empty string.
        DebtSettlementRequestWithMetadata request = new DebtSettlementRequestWithMetadata(personalAccount.getPaymentProviderAccountId(), amount, "", metadata.getMetadata());

        OperationResult result;
        try {
            LOGGER.debug("Sending settleDebt request [{}]", request);
            // Requires supportsDebtSettlement; otherwise debtSettlementProvider is null and the
            // NullPointerException is wrapped like a provider failure.
            result = debtSettlementProvider.settleDebt(request);
            LOGGER.debug("Received response [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider debt settlement [{}]", e.getMessage(), request);
            throw new ExternalPaymentProviderException(e);
        }
        processOperationResult(result);

        // Once the provider answers OK, the full requested amount is reported as settled; the
        // provider result does not carry a partial amount.
        return amount;
    }

    @Override
    public boolean supportsDeposits() {
        return supportsDeposits;
    }

    @Override
    public boolean supportsWithdrawals() {
        return supportsWithdrawals;
    }

    @Override
    public boolean supportsDebtSettlement() {
        return supportsDebtSettlement;
    }

    @Override
    @Monitor
    public boolean supportsRefunds() {
        // Unlike the other capability checks, this one is not cached in init and asks the provider
        // on every call.
        return paymentProvider.supportsRefunds();
    }

    @Override
    public BigDecimal clearPersonalBalance(final PersonalMoneyAccount personalAccount, final Metadata metadata) {
        LOGGER.info("Account [{}] is not cleared for the external payment provider.", personalAccount.getId());
        return BigDecimal.ZERO;
    }

    /**
     * Maps a provider status to this service's exceptions; only OK returns normally. For example,
     * INSUFFICIENT_BALANCE with message "low funds" throws InsufficientBalanceException("low
     * funds"), while ACCOUNT_NOT_FOUND throws IllegalInputException with INVALID_MONEY_ACCOUNT_ID.
     */
    private static void processOperationResult(final OperationResult result) {

        // Without this check, the switch below would throw a NullPointerException when it reads
        // the status of a missing result.
        if (result == null) {
            throw new ExternalPaymentProviderException("Payment provider implementation returned empty result object.");
        }

        switch (result.getStatus()) {
            case OK:
                return;
            case INSUFFICIENT_BALANCE:
                throw new InsufficientBalanceException(result.getMessage());
            case TRANSACTION_NOT_FOUND:
            case RESERVATION_NOT_FOUND:
                throw new EntityNotFoundException(result.getMessage(), ErrorMessageKey.EXTERNAL_PAYMENT_SYSTEM_EXCEPTION);
            case ACCOUNT_NOT_FOUND:
                throw new IllegalInputException(result.getMessage(), ErrorMessageKey.INVALID_MONEY_ACCOUNT_ID);
            // Every other status, including any added to OperationStatus later, ends up here as a
            // generic provider exception that carries the provider message.
            default:
                throw new ExternalPaymentProviderException(result.getMessage());
        }
    }

    /**
     * Returns the raw provider answer without passing it to processOperationResult, because settle
     * treats a non-OK status as "settle now" rather than as an error.
     */
    private OperationResult getSettlement(final String accountId, final String transactionId, final Metadata metadata) {
        SettlementInfoRequestWithMetadata infoRequest = new SettlementInfoRequestWithMetadata(accountId, transactionId, metadata.getMetadata());

        try {
            LOGGER.debug("Sending settlement information request [{}]", infoRequest);
            OperationResult result = paymentProvider.getSettlement(infoRequest);
            LOGGER.debug("Received response [{}]", result);
            return result;
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred while getting external provider settlement result [{}]", e.getMessage(), infoRequest);
            throw new ExternalPaymentProviderException(e);
        }

    }

    /**
     * Does nothing unless the external payment system is active. The callback runs on the thread
     * that completes the transaction, after commit or rollback.
     */
    private void cancelExternalReservationOnRollback(final CancellationRequestWithMetadata cancellationRequest) {
        if (isUsedExternalPaymentSystem) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(final int status) {
                    try {
                        if (rollback(status)) {
                            rollbackExternalReservation(cancellationRequest);
                        }
                    } finally {
                        // The rollbackException resource is bound to the thread, so it is unbound
                        // in finally, even when cancellation throws. unbindResourceIfPossible does
                        // not fail when nothing is bound.
                        TransactionSynchronizationManager.unbindResourceIfPossible("rollbackException");
                    }
                }
            });
        }
    }

    /**
     * Returns true only for a rolled-back transaction whose thread-bound rollbackException
     * resource is not a DuplicateReservationException. For example, STATUS_COMMITTED gives false,
     * and a rollback with a DuplicateReservationException bound also gives false, so the provider
     * reservation is left in place.
     */
    private boolean rollback(final int transactionStatus) {
        Object exception = TransactionSynchronizationManager.getResource("rollbackException");
        if (transactionStatus == TransactionSynchronization.STATUS_ROLLED_BACK) {
            boolean duplicateReservation = exception != null && (exception instanceof DuplicateReservationException);
            return !duplicateReservation;
        }
        return false;
    }

    /**
     * The provider result is only logged and is not checked with processOperationResult, so a
     * non-OK cancellation status raises no exception here.
     */
    private void rollbackExternalReservation(final CancellationRequestWithMetadata cancellationRequest) {
        try {
            LOGGER.info("Sending cancel request on rollback [{}]", cancellationRequest);
            OperationResult result = paymentProvider.cancel(cancellationRequest);
            LOGGER.info("Received cancellation response on rollback [{}]", result);
        } catch (RuntimeException e) {
            LOGGER.error("Exception [{}] occurred for an external provider reservation cancellation on rollback[{}]", e.getMessage(), cancellationRequest);
            throw new ExternalPaymentProviderException(e);
        }
    }

    /**
     * Reads the provider from the factory again instead of using the cached field. It is true only
     * when the external system is active and the provider also implements
     * PaymentProviderRegistrar.
     */
    private boolean isUsedUserRegistrablePaymentProvider() {
        return isUsedExternalPaymentSystem &&
                paymentProviderFactory != null &&
                paymentProviderFactory.getPaymentProvider() instanceof PaymentProviderRegistrar;
    }
}
