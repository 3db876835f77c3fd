/*
 * Moves money between a customer's per-merchant virtual account and their personal account for
 * payments, reservations, settlements, cancellations and refunds, and records each outcome as an
 * audit event. The public operations share one order of steps: validate input and transaction
 * state, check idempotency against earlier audit events, fetch the accounts with
 * getLockedPersonalAccount and getLockedVirtualAccount, split the amount with the virtual balance
 * taken first, apply the changes, save an event, and return a TransactionInfo. Reservations create
 * OpenTransaction and Reservation rows that settle and the cancel methods later consume. Under a
 * permissive overdraw strategy, a personal shortfall is registered as a debt and settleDebts runs
 * afterwards.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.AuditDao;
import com.bridalio.vault.dao.DebtDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.domain.TransactionOverdrawStrategy;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.domain.audit.MoneyTransferEvent;
import com.bridalio.vault.domain.audit.ReservationCancellationEvent;
import com.bridalio.vault.domain.audit.ReservationCancellationRequester;
import com.bridalio.vault.domain.audit.TransactionCancellationEvent;
import com.bridalio.vault.domain.audit.TransactionRefundEvent;
import com.bridalio.vault.domain.audit.TransactionSettlementEvent;
import com.bridalio.vault.exception.DuplicateReservationException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.TransactionProcessingException;
import com.bridalio.vault.service.transaction.InsufficientBalanceException;
import com.bridalio.vault.service.transaction.RefundUtil;
import com.bridalio.vault.service.transaction.TransactionInfo;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.TaxUtil;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.transaction.TransactionWithTimeout;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Singleton Spring service whose fields hold only injected collaborators and one config flag, so
 * all per-request state lives in locals. auditService, customerDao and personalAccountService are
 * inherited from BaseCustomerBalanceChangeService.
 */
@Service
@TransactionWithTimeout
public class DefaultTransactionProcessingService extends BaseCustomerBalanceChangeService implements TransactionProcessingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransactionProcessingService.class);

  /**
   * The SpEL expression is true only when paymentSystem.type equals external-payment-system
   * exactly. It is read only in wrapDuplicateReservationException, to decide whether the duplicate
   * exception is also bound to the current thread.
   */
  @Value("#{'${paymentSystem.type}' == 'external-payment-system'}")
  private boolean isUsedExternalPaymentSystem;

	@Autowired
	private TaxUtil taxUtil;
	@Autowired
	private RefundUtil refundUtil;
	@Autowired
	private AuditDao auditDao;
	@Autowired
	private DebtDao debtDao;
	/**
	 * Read for TRANSACTION_OVERDRAW_STRATEGY at the start of payWithDebt and settle. The strategy
	 * decides whether a shortfall is rejected or turned into a debt.
	 */
	@Autowired
	protected ConfigurationService configuration;
	/**
	 * Used only on the overdraw paths of payWithDebt and settle, to record the unpaid remainder as
	 * a debt linked to the audit event just saved.
	 */
	@Autowired
	private DebtRegistrationService debtRegistrationService;

	/**
	 * Used only by getSpringProxyOfThis, so calls to reserve go through the Spring proxy and its
	 * REQUIRES_NEW transaction is applied; a plain this.reserve call would bypass it.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Charges the full amount at once with no reservation and no debt: the virtual balance is used
	 * first and the personal account covers the rest. Example: virtual balance 30 and amount 100
	 * charge 30 on virtual and 70 on personal. Throws TransactionProcessingException with
	 * INSUFFICIENT_BALANCE when the two accounts together cannot cover the amount.
	 */
	@Override
	public TransactionInfo pay(final String customerGuid,
							   final String userId,
							   final Long merchantAccountId,
							   final String transactionId,
							   final BigDecimal amount,
							   final String description,
							   final Metadata metadata) {
    LOGGER.debug("Attempting to create payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}]",
        customerGuid, merchantAccountId, transactionId, amount, description);
		// Runs before any lookup. validateSettleInput accepts an amount of zero, so a zero payment
		// passes, charges nothing and still writes an event.
		validatePayInput(customerGuid, merchantAccountId, transactionId, amount);

		final Customer customer = getCustomer(customerGuid);
		validateCustomerState(customer);
		final ApiUser merchant = getMerchantAccount(merchantAccountId);

		// Runs before the accounts are fetched. A retry with the same customer, amount and
		// description returns DUPLICATE_REQUEST_OK with the first event's id; the same
		// transactionId with any other data throws DUPLICATE_TRANSACTION_ID.
		Optional<TransactionInfo> duplicateTransactionResult = checkPayIdempotency(customerGuid, merchantAccountId, transactionId, amount, description);
		if (duplicateTransactionResult.isPresent()) {
			return duplicateTransactionResult.get();
		}

		final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);

		// Early check against the virtual balance plus the available personal balance. makePayment
		// can still get InsufficientBalanceException from the personal account service, which the
		// catch below maps to the same error key.
		checkAccountBalance(virtualMoneyAccount, personalMoneyAccount, amount,
				String.format("Payment for [customerGuid:%s, merchantAccountId:%d, transactionId:%s] FAILED due to insufficient balance.", customerGuid, merchantAccountId, transactionId),
				metadata);
		TwoAccountsAmount chargedAmount;
		try {
			chargedAmount = makePayment(virtualMoneyAccount, personalMoneyAccount, transactionId, amount, description, metadata);
		} catch (InsufficientBalanceException e) {
      LOGGER.info("Payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}] FAILED due to insufficient balance.", customerGuid, merchantAccountId, transactionId, amount, description);
			throw new TransactionProcessingException("Insufficient balance for customer [%s]. Requested [%f]", ErrorMessageKey.INSUFFICIENT_BALANCE, customerGuid, amount);
		}
		// makePayment changes the virtual balance only in memory, so this persists it; nothing
		// happens when the customer has no virtual account for this merchant.
		updateVirtualAccount(virtualMoneyAccount);

		// Both balances are read after the charge, so the event stores post-payment balances. Tax
		// is counted on the full requested amount, and the created debt is zero because pay never
		// creates debt.
		final MoneyTransferEvent event = MoneyTransferEvent.of(
				customer,
				userId,
				merchant, DateUtil.nowUtc(), description, transactionId,
				chargedAmount.virtualAmount,
				chargedAmount.personalAmount,
				taxUtil.countTax(amount),
				this.getPersonalAccountBalance(customer, metadata),
				this.getVirtualBalance(customer, merchant),
        BigDecimal.ZERO);
		auditService.save(event, metadata);

    LOGGER.info("Created payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}]",
        customerGuid, merchantAccountId, transactionId, amount, description);
		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, event.getId(), transactionId, event.getDate());
	}

	/**
	 * Same flow as pay, but with no up-front balance check. If the personal account cannot cover
	 * its share, the configured strategy decides the outcome:
	 * ALLOW_OVERDRAW_FOR_SUFFICIENT_BALANCE rejects the payment, and any other strategy pays what
	 * the personal balance allows and records the rest as debt.
	 */
	@Override
	public TransactionInfo payWithDebt(final String customerGuid,
									   final String userId,
									   final Long merchantAccountId,
									   final String transactionId,
									   final BigDecimal amount,
									   final String description,
									   final Metadata metadata) {

    LOGGER.debug("Attempting to create payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}]",
        customerGuid, merchantAccountId, transactionId, amount, description);
		validatePayInput(customerGuid, merchantAccountId, transactionId, amount);

		final Customer customer = getCustomer(customerGuid);
		validateCustomerState(customer);
		// Read before the idempotency check, so it is fetched even for duplicates that return
		// early.
		final TransactionOverdrawStrategy transactionOverdrawStrategy = configuration.getProperty(ConfigurationProperties.TRANSACTION_OVERDRAW_STRATEGY);
		final ApiUser merchant = getMerchantAccount(merchantAccountId);

		Optional<TransactionInfo> duplicateTransactionResult = checkPayIdempotency(customerGuid, merchantAccountId, transactionId, amount, description);
		if (duplicateTransactionResult.isPresent()) {
			return duplicateTransactionResult.get();
		}

		final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);

		// With zero reserved amounts and the whole amount as the difference, a positive amount
		// takes the "difference > 0" branch: the virtual share is min(virtual balance, amount) and
		// the rest goes to personal. Example: balance 40 and amount 100 give virtual 40 and
		// personal 60. An amount of zero takes the equal branch and yields zeros.
		TwoAccountsAmount amountToPay = this.computeSettlementAmount(BigDecimal.ZERO, BigDecimal.ZERO, virtualMoneyAccount, amount, amount);

		// Takes the virtual share off the balance and persists it before the personal charge.
		// Afterwards either the virtual balance is zero or the personal share is zero, so
		// makePayment below puts the whole personal share on the personal account.
		this.updateBalanceOnVirtualAccount(virtualMoneyAccount, BigDecimal.ZERO, amountToPay.virtualAmount);

		MoneyTransferEvent event;
		try {
			// The return value is ignored because the split was already fixed by amountToPay.
			this.makePayment(virtualMoneyAccount, personalMoneyAccount, transactionId, amountToPay.personalAmount, description, metadata);

			event = MoneyTransferEvent.of(
					customer,
					userId,
					merchant, DateUtil.nowUtc(), description, transactionId,
					amountToPay.virtualAmount,
					amountToPay.personalAmount,
					taxUtil.countTax(amount),
					this.getPersonalAccountBalance(customer, metadata),
					this.getVirtualBalance(customer, merchant),
					BigDecimal.ZERO);
			auditService.save(event, metadata);
		} catch (InsufficientBalanceException e) {
			// This strategy only allows overdraw when the balance suffices, so a shortfall here is
			// rejected like in pay. The virtual decrease made above is not reversed in this
			// method.
			if(transactionOverdrawStrategy == TransactionOverdrawStrategy.ALLOW_OVERDRAW_FOR_SUFFICIENT_BALANCE) {
        LOGGER.info("Payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}] FAILED due to insufficient balance.", customerGuid, merchantAccountId, transactionId, amount, description);
				throw new TransactionProcessingException(
						"Insufficient balance for customer [%s]. Requested [%f]",
						ErrorMessageKey.INSUFFICIENT_BALANCE, customerGuid, amount
				);
			}
			// Pays as much as the current personal balance allows. Example: a personal share of 60
			// with a balance of 25 pays 25 and leaves 35 as debt.
			BigDecimal sufficientPersonalBalance = this.getPersonalAccountBalance(customer, metadata).min(amountToPay.personalAmount);
			this.makePayment(virtualMoneyAccount, personalMoneyAccount, transactionId, sufficientPersonalBalance, description, metadata);
			BigDecimal debtAmount = amountToPay.personalAmount.subtract(sufficientPersonalBalance);
			// Records the part actually paid plus debtAmount as createdDebt. checkPayIdempotency
			// adds createdDebt back to the event amount, so a retry with the original amount is
			// still recognised as a duplicate.
			event = MoneyTransferEvent.of(
					customer,
					userId,
					merchant, DateUtil.nowUtc(), description, transactionId,
					amountToPay.virtualAmount,
					sufficientPersonalBalance,
					taxUtil.countTax(amount),
					this.getPersonalAccountBalance(customer, metadata),
					this.getVirtualBalance(customer, merchant), debtAmount);
			auditService.save(event, metadata);

			// The debt is tied to the event just saved, and the customer is updated with it.
			this.debtRegistrationService.registerDebt(customer, debtAmount, event, metadata);
			this.customerDao.update(customer);
			// Flush pushes the pending debt and event writes to the database before settleDebts
			// runs.
			auditDao.flush();

			this.settleDebts(customer, metadata);
		}

    LOGGER.info("Created payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}]",
        customerGuid, merchantAccountId, transactionId, amount, description);
		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, event.getId(), transactionId, event.getDate());
	}

	/**
	 * Entry point for reservations; it delegates to reserve through the proxy, so each attempt
	 * runs in its own new transaction. Only one retry is made: a second
	 * DuplicateReservationException, or any other exception, reaches the caller.
	 */
	@Override
	public TransactionInfo microReserve(
			final String customerGuid,
			final String userId,
			final Long merchantAccountId,
			final String transactionId,
			final String reservationId,
			final BigDecimal amount,
			final String description,
			final Metadata metadata) {
		try {
			return getSpringProxyOfThis().reserve(
					customerGuid,
					userId,
					merchantAccountId,
					transactionId,
					reservationId,
					amount,
					description,
					metadata);
		} catch (DuplicateReservationException e) {
			// A duplicate may come from a concurrent request; retrying lets the idempotency check decide.
			LOGGER.debug("YPS checks if the reservation [transactionId:{}, reservationId:{}, metadata:{}] is really a duplicity.", transactionId, reservationId, metadata);
			// The retry runs in a fresh transaction, where checkMicroReserveIdempotency can see
			// the row the competing request created.
			return getSpringProxyOfThis().reserve(
					customerGuid,
					userId,
					merchantAccountId,
					transactionId,
					reservationId,
					amount,
					description,
					metadata);
		}
	}

	/**
	 * Must be called through the Spring proxy for REQUIRES_NEW to suspend the caller's
	 * transaction. Any DataIntegrityViolationException raised inside the try is converted by
	 * wrapDuplicateReservationException and rethrown.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public TransactionInfo reserve(final String customerGuid,
								   final String userId,
								   final Long merchantAccountId,
								   final String transactionId,
								   final String reservationId,
								   final BigDecimal amount,
								   final String description,
								   final Metadata metadata) {
		try {
      LOGGER.debug("Attempting to make reservation for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, reservationId:{}, amount:{}, description:{}, metadata:{}]",
          customerGuid, merchantAccountId, transactionId, reservationId, amount, description, metadata);
			// Rejects a transactionId that already has a settlement or cancellation event.
			// Reservations can only be added while the transaction is unfinished.
			validateUnfinishedTransaction(transactionId, merchantAccountId);
			validateMicroReserveInput(customerGuid, merchantAccountId, transactionId, reservationId, amount);

			final Customer customer = getCustomer(customerGuid);
			validateCustomerState(customer);
			final ApiUser merchant = getMerchantAccount(merchantAccountId);
			// Keyed by merchant, transactionId and reservationId, so several reservations with
			// different reservationIds can share one transactionId.
			Optional<TransactionInfo> duplicateTransactionResult = checkMicroReserveIdempotency(customerGuid, merchantAccountId, transactionId, reservationId, amount, description);
			if (duplicateTransactionResult.isPresent()) {
				return duplicateTransactionResult.get();
			}

			final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
			final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);
      String message = String.format("Reservation for [customerGuid:%s, merchantAccountId:%d, transactionId:%s, reservationId:%s, metadata:%s] FAILED due to insufficient balance.", customerGuid, merchantAccountId, transactionId, reservationId, metadata);
      // Unlike pay, a failed balance pre-check does not throw: it returns a FAILED TransactionInfo
      // carrying the message. The log line with the full context is written inside
      // checkAccountBalance.
      try {
        checkAccountBalance(virtualMoneyAccount, personalMoneyAccount, amount, message, metadata);
      } catch (TransactionProcessingException exception) {
        return TransactionInfo.of(
            TransactionInfo.TransactionStatus.FAILED, transactionId,
            String.format("Insufficient balance on customer account with guid [%s]. Requested [%f]", personalMoneyAccount.getAccountOwner().getGuid(), amount)
        );
      }

      TwoAccountsAmount chargedAmount;
			try {
				// Calls the private seven-argument overload, not this public method. An
				// InsufficientBalanceException from the personal reservation still throws, unlike
				// the pre-check above.
				chargedAmount = reserve(virtualMoneyAccount, personalMoneyAccount, transactionId, reservationId, amount, description, metadata);
			} catch (InsufficientBalanceException e) {
        LOGGER.info("Reservation for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, reservationId:{}, amount:{}, description:{}, metadata:{}] FAILED due to insufficient balance.", customerGuid, merchantAccountId, transactionId, reservationId, amount, description, metadata);
				throw new TransactionProcessingException("Insufficient balance for customer [%s]. Requested [%f]", ErrorMessageKey.INSUFFICIENT_BALANCE, customerGuid, amount);
			}

			// Runs after both accounts are charged. It reuses the customer's open transaction with
			// this transactionId or creates one, then stores a Reservation with the virtual and
			// personal split.
			createReservation(customer, chargedAmount, merchant, transactionId, reservationId);

			updateVirtualAccount(virtualMoneyAccount);
			MoneyReservationEvent reservationEvent = MoneyReservationEvent.of(
					customer,
					userId,
					merchant,
					transactionId,
					reservationId,
					chargedAmount.virtualAmount,
					chargedAmount.personalAmount,
					DateUtil.nowUtc(),
					description);

			auditService.save(reservationEvent, metadata);
      LOGGER.info("Created reservation for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, reservationId:{}, amount:{}, description:{}, metadata:{}]",
          customerGuid, merchantAccountId, transactionId, reservationId, amount, description, metadata);

			// Unlike pay, the SUCCESS result also carries the reservationId.
			return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, reservationEvent.getId(),
					transactionId, reservationId, reservationEvent.getDate());
    }  catch (DataIntegrityViolationException e) {
			// Returns either a DuplicateReservationException, for the unique_reservation
			// constraint, or the original exception. Either way it is thrown.
			throw wrapDuplicateReservationException(transactionId, reservationId, e);
		}
	}

  /**
   * Reserves with the fixed reservationId DEFAULT and no userId, and goes through microReserve so
   * it gets the same duplicate retry. A repeated clearingReserve for one transactionId therefore
   * hits the same reservation key and is resolved by the idempotency check.
   */
  @Override
  public TransactionInfo clearingReserve(String customerGuid,
                                         Long merchantAccountId,
                                         String transactionId,
                                         BigDecimal amount,
                                         String description,
                                         Metadata metadata) {
    return microReserve(customerGuid, null, merchantAccountId, transactionId, "DEFAULT", amount, description, metadata);
  }

  /**
   * Turns an open transaction's reservations into a final charge of settlementAmount.
   * settlementDifference = settlementAmount − reserved total: a negative difference releases part
   * of the reservation, and a positive one charges extra, which DENY_OVERDRAW rejects. With
   * ALLOW_OVERDRAW_FOR_SUFFICIENT_BALANCE, a personal shortfall throws; any other strategy turns
   * it into debt.
   */
  @Override
	public TransactionInfo settle(final String userId,
								  final Long merchantAccountId,
								  final String transactionId,
								  final BigDecimal settlementAmount,
								  final String description,
								  final Metadata metadata) {

    LOGGER.debug("Attempting to settle transaction for [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}, metadata:{}]",
        merchantAccountId, transactionId, settlementAmount, description, metadata);
		// Zero is allowed, so settling for 0 releases every reservation back to the accounts.
		validateSettleInput(merchantAccountId, transactionId, settlementAmount);
		// Only cancellation is rejected here. A prior settlement is handled by
		// checkSettleIdempotency just below, which either returns the earlier result or throws.
		validateNonCancelledTransaction(transactionId, merchantAccountId);

		// Compares only amount and description; the customer is not part of the settlement key.
		final Optional<TransactionInfo> duplicateSettlementResult = checkSettleIdempotency(merchantAccountId, transactionId, settlementAmount, description);
		if (duplicateSettlementResult.isPresent()) {
			return duplicateSettlementResult.get();
		}

		final TransactionOverdrawStrategy transactionOverdrawStrategy = configuration.getProperty(ConfigurationProperties.TRANSACTION_OVERDRAW_STRATEGY);
		final ApiUser merchant = getMerchantAccount(merchantAccountId);
		final OpenTransaction transaction = customerDao.getOpenTransactionForMerchantAndTransactionId(merchant, transactionId);

		// The transaction must exist and hold at least one reservation, otherwise settlement is
		// refused.
		validateOpenTransaction(merchantAccountId, transactionId, transaction);

		// Example: reserved 100 and settled 80 gives −20; settled 130 gives +30.
		final BigDecimal settlementDifference = settlementAmount.subtract(transaction.getAmount());
		// Runs before any account is touched, so a forbidden overdraw leaves the balances
		// unchanged.
		validateTransactionOverdraw(merchantAccountId, transactionId, settlementAmount, description, transactionOverdrawStrategy, settlementDifference);
		final Customer customer = transaction.getCustomer();
		validateCustomerState(customer);

		final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);
		// Splits the settlement into the virtual and personal amounts to charge; see
		// computeSettlementAmount for traced examples.
		final TwoAccountsAmount amountToSettle = computeSettlementAmount(
				transaction.getReservedPersonalAmount(),
				transaction.getReservedVirtualAmount(),
				virtualMoneyAccount,
				settlementAmount,
				settlementDifference);
		// Returns or takes the difference between the reserved and settled virtual amounts, then
		// persists it. Example: reserved virtual 70 and settled virtual 50 add 20 back to the
		// balance.
		updateBalanceOnVirtualAccount(virtualMoneyAccount, transaction.getReservedVirtualAmount(), amountToSettle.virtualAmount);

		TransactionSettlementEvent settlementEvent;

		try {
			// Calls the personal account service only when it holds a reservation or must be
			// charged, so a purely virtual settlement skips it.
			if (transaction.getReservedPersonalAmount().compareTo(BigDecimal.ZERO) > 0 || amountToSettle.personalAmount.compareTo(BigDecimal.ZERO) > 0) {
				this.personalAccountService.settle(
						personalMoneyAccount,
						transaction,
						amountToSettle.personalAmount,
						description,
						metadata);
			}
			// Stores personal, virtual and requested amounts with post-settlement balances;
			// created debt is zero on this path.
			settlementEvent = TransactionSettlementEvent.of(
					customer,
					userId,
					merchant,
					DateUtil.nowUtc(),
					description,
					transactionId,
					amountToSettle.personalAmount,
					amountToSettle.virtualAmount,
					settlementAmount,
					taxUtil.countTax(settlementAmount),
					this.getPersonalAccountBalance(customer, metadata),
					this.getVirtualBalance(customer, merchant), BigDecimal.ZERO);
			auditService.save(settlementEvent, metadata);

			// The transaction is removed from the customer's collection before deletion, and the
			// flush writes the removal before settleDebts runs.
			customer.getOpenTransactions().remove(transaction);
			customerDao.update(customer);
			customerDao.delete(transaction);
			customerDao.flush();

			// Only a settlement below the reserved total returns money to the customer, so only
			// then can existing debts be paid down.
			if (settlementDifference.compareTo(BigDecimal.ZERO) < 0) {
				settleDebts(customer, metadata);
			}
		} catch (InsufficientBalanceException e) {
			if(transactionOverdrawStrategy == TransactionOverdrawStrategy.ALLOW_OVERDRAW_FOR_SUFFICIENT_BALANCE) {
				LOGGER.info("Settlement of transaction for [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}, metadata:{}] was" +
								" discarded with ERROR - Insufficient balance for overdrawing transaction.",
						merchantAccountId, transactionId, settlementAmount, description, metadata);
				throw new TransactionProcessingException("Insufficient balance for overdrawing transaction", ErrorMessageKey.INSUFFICIENT_BALANCE);
			}
			// Settles just what was reserved on personal; the extra personal charge computed above
			// is not taken.
			this.personalAccountService.settle(
					personalMoneyAccount,
					transaction,
					transaction.getReservedPersonalAmount(),
					description,
					metadata);

			// Example: reserved personal 50 and virtual 50, settlement 130 and virtual balance 10
			// give a virtual charge of 60 and a personal charge of 70. When the personal side
			// fails, 50 is settled and debt = 130 − 50 − 60 = 20.
			BigDecimal debtAmount = settlementAmount.subtract(transaction.getReservedPersonalAmount()).subtract(amountToSettle.virtualAmount);
			settlementEvent = TransactionSettlementEvent.of(customer,
					userId, merchant, DateUtil.nowUtc(), description, transactionId,
					transaction.getReservedPersonalAmount(), amountToSettle.virtualAmount, settlementAmount,
					taxUtil.countTax(settlementAmount),
					this.getPersonalAccountBalance(customer, metadata),
					this.getVirtualBalance(customer, merchant), debtAmount);
			auditService.save(settlementEvent, metadata);

			this.debtRegistrationService.registerDebt(customer, debtAmount, settlementEvent, metadata);

			customer.getOpenTransactions().remove(transaction);
			customerDao.update(customer);
			customerDao.delete(transaction);
			// Flush sends the debt, event and deletion writes before settleDebts runs.
			auditDao.flush();

			settleDebts(customer, metadata);
		}

		LOGGER.info("Settled transaction for [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}, metadata:{}] with amount [{}]",
				merchantAccountId, transactionId, settlementAmount, description, metadata, settlementEvent.getRequestedAmount());

		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, settlementEvent.getId(), transactionId, settlementEvent.getDate());
	}

	/**
	 * Releases every reservation of an open transaction back to both accounts. A repeat with the
	 * same description returns DUPLICATE_REQUEST_OK, because the idempotency check runs before the
	 * open-transaction lookup; a different description throws.
	 */
	@Override
	public TransactionInfo cancelTransaction(final String userId, final Long merchantAccountId, final String transactionId, final String description, final Metadata metadata) {
    LOGGER.debug("Attempting to cancel transaction [transactionId:{}, merchantAccountId:{}, description:{}, metadata:{}]",
        transactionId, merchantAccountId, description, metadata);
		validateTransactionInput(merchantAccountId, transactionId);
		// A settled transaction cannot be cancelled; only the settlement state is checked before
		// the idempotency lookup.
		validateNonSettledTransaction(transactionId, merchantAccountId);

		final Optional<TransactionInfo> duplicateCancellationResult = checkCancelTransactionIdempotency(merchantAccountId, transactionId, description);
		if (duplicateCancellationResult.isPresent()) {
			return duplicateCancellationResult.get();
		}

		final ApiUser merchant = getMerchantAccount(merchantAccountId);
		final OpenTransaction transaction = customerDao.getOpenTransactionForMerchantAndTransactionId(merchant, transactionId);

		// Reached only when no cancellation event exists, so a missing open transaction here means
		// an unknown transactionId.
		Validate.notNull(transaction, "No open transaction for [merchantAccountId:%d, transactionId:%s, metadata:%s] found", merchantAccountId, transactionId, metadata);

		final Customer customer = transaction.getCustomer();
		final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);

		// Returns the whole reserved virtual amount to the balance and persists it. The personal
		// service is called only when something was reserved on that side.
		increaseVirtualAccountBalance(virtualMoneyAccount, transaction.getReservedVirtualAmount());
		updateVirtualAccount(virtualMoneyAccount);
		if (transaction.getReservedPersonalAmount().compareTo(BigDecimal.ZERO) > 0) {
			personalAccountService.cancelTransaction(personalMoneyAccount, transaction, description, metadata);
		}
		customerDao.delete(transaction);
		customerDao.update(customer);
		customerDao.flush();

		final TransactionCancellationEvent cancellationEvent = TransactionCancellationEvent.of(
				customer,
				userId,
				merchant,
				DateUtil.nowUtc(),
				description,
				transactionId);
		auditService.save(cancellationEvent, metadata);

    LOGGER.info("Cancelled transaction [transactionId:{}, merchantAccountId:{}, description:{}, metadata:{}]",
        transactionId, merchantAccountId, description, metadata);

		// When the transaction amount is zero nothing was released, so there is nothing new to pay
		// debts from.
		if (transaction.getAmount().compareTo(BigDecimal.ZERO) > 0) {
			settleDebts(customer, metadata);
		}

		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, cancellationEvent.getId(), transactionId, cancellationEvent.getDate());
	}

	/**
	 * Cancels one reservation and leaves the rest of the open transaction in place. The open
	 * transaction must still exist; otherwise Validate.notNull fails before the idempotency path
	 * is reached.
	 */
	@Override
	public TransactionInfo cancelReservation(final Long merchantAccountId,
											 final String transactionId,
											 final String reservationId,
											 final String description,
											 final ReservationCancellationRequester requester,
											 final Metadata metadata) {
    LOGGER.debug("Attempting to cancel reservation [transactionId:{}, reservationId:{}, merchantAccountId:{}, description:{}, metadata:{}]",
        transactionId, reservationId, merchantAccountId, description, metadata);
		validateCancelReservationInput(merchantAccountId, transactionId, reservationId);
		validateUnfinishedTransaction(transactionId, merchantAccountId);

		final ApiUser merchant = getMerchantAccount(merchantAccountId);
		final OpenTransaction transaction = customerDao.getOpenTransactionForMerchantAndTransactionId(merchant, transactionId);
		Validate.notNull(transaction, "No open transaction for [merchantAccountId:%d, transactionId:%s] found", merchantAccountId, transactionId);
		final Reservation reservation = transaction.getReservationByProvidedId(reservationId);
		// A reservation that is gone is matched against the last cancellation event. The same
		// description returns DUPLICATE_REQUEST_OK; a different description, or no event at all,
		// throws.
		if (reservation == null) {
			final Optional<TransactionInfo> duplicateCancellationResult = checkCancelReservationIdempotency(merchantAccountId, transactionId, reservationId, description);
			if (duplicateCancellationResult.isPresent()) {
				return duplicateCancellationResult.get();
			} else {
				throw new TransactionProcessingException("Attempted to cancel nonexistent reservation [transactionId:%s, reservationId:%s, merchantAccountId:%d, metadata:%s]",
						ErrorMessageKey.NONEXISTENT_RESERVATION_ID, transactionId, reservationId, merchantAccountId, metadata);
			}
		}

		final Customer customer = transaction.getCustomer();
		final PersonalMoneyAccount personalMoneyAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchant);

		// Returns the reservation's virtual part to the balance and persists it. Its personal part
		// is released only when it is positive.
		increaseVirtualAccountBalance(virtualMoneyAccount, reservation.getVirtualAmount());
		updateVirtualAccount(virtualMoneyAccount);
		if (reservation.getPersonalAmount().compareTo(BigDecimal.ZERO) > 0) {
			personalAccountService.cancelReservation(personalMoneyAccount, reservation, description, metadata);
		}
		// The reservation is removed from the transaction's collection before deletion, so the
		// in-memory graph stays consistent after the flush.
		transaction.getReservations().remove(reservation);
		customerDao.delete(reservation);
		customerDao.flush();

		// Fetched before the cancellation event is saved, so the reservation event it links to can
		// still be found.
		final MoneyReservationEvent moneyReservationEvent = auditService.getNonCancelledMoneyReservationEvent(merchantAccountId, transactionId, reservationId);
		final ReservationCancellationEvent cancellationEvent = ReservationCancellationEvent.of(
				moneyReservationEvent,
				DateUtil.nowUtc(),
				description,
				requester);
		auditService.save(cancellationEvent, metadata);

    LOGGER.info("Cancelled reservation [transactionId:{}, reservationId:{}, merchantAccountId:{}, description:{}, metadata:{}]",
        transactionId, reservationId, merchantAccountId, description, metadata);

		if (reservation.getAmount().compareTo(BigDecimal.ZERO) > 0) {
			settleDebts(customer, metadata);
		}

		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, cancellationEvent.getId(), transactionId, cancellationEvent.getDate());
	}

	/**
	 * Resolves the customer by GUID and delegates to the inherited settleDebts overload.
	 */
	@Override
	public void settleDebts(final String customerGuid, final Metadata metadata) {
		final Customer customer = getCustomer(customerGuid);
		settleDebts(customer, metadata);
	}

	/**
	 * Adds the virtual balance for this merchant, or zero when there is no virtual account, to the
	 * personal balance from getBalanceInfo. It uses getPersonalBalance, not the available balance
	 * that isBalanceSufficientForAmount uses. Example: virtual 20 and personal 80 give 100.
	 */
	@Override
	public BigDecimal getBalanceForMerchant(final Customer customer, final ApiUser merchantAccount, final Metadata metadata) {
		Validate.notNull(customer, "customer cannot be null");
		Validate.notNull(merchantAccount, "merchant cannot be null");

		final VirtualMoneyAccount virtualAccount = customer.getVirtualAccountFor(merchantAccount);
		final BigDecimal virtualAccountBalance = virtualAccount == null ? BigDecimal.ZERO : virtualAccount.getBalance();

		return virtualAccountBalance.add(
				personalAccountService.getBalanceInfo(customer.getPersonalMoneyAccount(), metadata)
						.getPersonalBalance());
	}

	/**
	 * Returns money from a concluded transaction, crediting personal first up to what was paid
	 * there, with the remainder going to virtual. Each refund is keyed by requestId per merchant,
	 * so several partial refunds of one transaction need distinct requestIds.
	 */
	@Override
	public TransactionInfo refund(Long merchantAccountId, final String transactionId, final String requestId, final BigDecimal amount, final String description, final Metadata metadata) {
    LOGGER.debug("Attempting to refund transaction [transactionId:{}, merchantAccountId:{}, requestId:{}, amount:{}, description:{}, metadata:{}]",
        transactionId, merchantAccountId, requestId, amount, description, metadata);
		// The refund amount must be strictly positive, unlike pay and settle, which accept zero.
		validateRefundInput(merchantAccountId, transactionId, requestId, amount);
		final Optional<TransactionInfo> duplicateRefundResult = checkRefundIdempotency(merchantAccountId, transactionId, requestId, amount, description);
		if (duplicateRefundResult.isPresent()) {
			return duplicateRefundResult.get();
		}
		final ConcludedTransaction transaction = auditService.getConcludedTransactionForMerchantIdAndTransactionId(merchantAccountId, transactionId);
		Validate.notNull(transaction, ErrorMessageKey.INVALID_TRANSACTION,
				"No completed transaction found for merchantAccountId [%d] and transactionId [%s]. Refund not possible.", merchantAccountId, transactionId);
		// Sums all earlier refunds of this transaction; refundUtil and getAmountToRefund use the
		// total.
		final BigDecimal refundedAmount = getRefundedAmount(auditService.getRefundsForConcludedTransaction(transaction));
		final Optional<DebtRegistrationEvent> debtRegistration = debtDao.findDebtRegistration(transactionId);
		final List<DebtWriteOffEvent> writeOffEvents = debtDao.getAllWriteOffs(transactionId);
		// Refusal comes from refundUtil's rules over date, amounts, debt registration and
		// write-offs, or from the deposit limit check; both throw REFUND_NOT_ALLOWED.
		checkRefundPossibility(transaction, amount, refundedAmount, requestId, description, debtRegistration, writeOffEvents);
		final TwoAccountsAmount amountToRefund = getAmountToRefund(amount, transaction, refundedAmount, writeOffEvents);

		final Customer customer = transaction.getCustomer();
		// Only REMOVED customers are refused; unlike pay, a customer need not be ENABLED to
		// receive a refund.
		validateNonRemovedCustomer(customer);
		final ApiUser merchant = getMerchantAccount(merchantAccountId);
		final PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
		final VirtualMoneyAccount virtualAccount = getLockedVirtualAccount(customer, merchant);

		refundVirtualAccount(virtualAccount, amountToRefund.virtualAmount);

		if (amountToRefund.personalAmount.compareTo(BigDecimal.ZERO) > 0) {
			personalAccountService.refund(personalAccount, transactionId, requestId, amountToRefund.personalAmount, description, metadata);
		}

		// Flush writes the credits before settleDebts runs, so any refunded money can pay down
		// existing debts.
		auditDao.flush();

		// Runs before the event is built, so the balances stored in the refund event are the
		// balances after debt settlement.
		settleDebts(customer, metadata);

		final TransactionRefundEvent event = TransactionRefundEvent.of(
				merchant, transaction.getCustomer(), DateUtil.nowUtc(),
				description,
				requestId,
				transaction,
				amountToRefund.virtualAmount,
				amountToRefund.personalAmount,
				this.getPersonalAccountBalance(customer, metadata),
				this.getVirtualBalance(customer, merchant));
		auditService.save(event, metadata);

    LOGGER.info("Refunded transaction [transactionId:{}, merchantAccountId:{}, requestId:{}, amount:{}, description:{}]",
        transactionId, merchantAccountId, requestId, amount, description);

		// This result carries no date, unlike the other operations.
		return TransactionInfo.of(TransactionInfo.TransactionStatus.SUCCESS, event.getId(), transactionId);
	}

	/**
	 * Cancels each open transaction with a fixed description and no userId. The customer's list is
	 * swapped for an empty one first and the loop walks the original list, so cancelTransaction
	 * works from its own lookups rather than this collection.
	 */
	@Override
	public void cancelAllOpenTransactions(Customer customer, Metadata metadata) {
    LOGGER.debug("Attempting to cancel all customer's (customer ID: '{}') open transactions.", customer.getId());
		List<OpenTransaction> openTransactions = customer.getOpenTransactions();
		customer.setOpenTransactions(Collections.emptyList());
		for (OpenTransaction transaction : openTransactions) {
			this.cancelTransaction(null, transaction.getMerchantAccount().getId(), transaction.getProvidedId(), "Transaction has been cancelled because of a customer deletion.", metadata);
		}
    LOGGER.info("All customer's (customer ID: '{}') open transactions (count: '{}') have been cancelled.",
        customer.getId(), openTransactions.size());
	}

	/**
	 * Delegates to the personal account service.
	 */
	@Override
	public boolean supportsDebtSettlement() {
		return this.personalAccountService.supportsDebtSettlement();
	}

	@Override
	public boolean supportsRefunds() {
		return this.personalAccountService.supportsRefunds();
	}

	/**
	 * Adds the customerGuid check to the settle input checks, which allow an amount of zero.
	 */
	private void validatePayInput(final String customerGuid,
								  final Long merchantAccountId,
								  final String transactionId, final BigDecimal amount) {
		Validate.notBlank(customerGuid, "customerGuid cannot be empty");
		validateSettleInput(merchantAccountId, transactionId, amount);
	}

	/**
	 * Finds the earlier transfer event by merchant and transactionId. Its amount plus createdDebt
	 * must equal the requested amount, so a payWithDebt that created debt still matches its retry.
	 */
	private Optional<TransactionInfo> checkPayIdempotency(String customerGuid, Long merchantAccountId, String transactionId, BigDecimal amount, String description) {
		final MoneyTransferEvent event = auditService.getMoneyTransferEvent(merchantAccountId, transactionId);
		if (event != null) {
			if (
					event.getCustomer().getGuid().equals(customerGuid)
							&& event.getAmount().add(event.getCreatedDebt()).compareTo(amount) == 0
							&& StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}] was discarded as DUPLICATE",
						customerGuid, merchantAccountId, transactionId, amount, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), event.getTransactionId(), event.getDate()));
			} else {
				LOGGER.info("Payment for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, amount:{}, description:{}] was discarded with ERROR - same transactionId with different data has already been processed",
						customerGuid, merchantAccountId, transactionId, amount, description);
				throw new TransactionProcessingException("Duplicate transaction with transactionId [%s] for merchant id [%d]", ErrorMessageKey.DUPLICATE_TRANSACTION_ID, transactionId, merchantAccountId);
			}
		}
		return Optional.empty();
	}

	/**
	 * Shared by pay and payWithDebt: splits the amount with calculateChargedAmount, lowers the
	 * virtual balance in memory, and charges the personal share through the service. The caller
	 * must persist the virtual account. Example: balance 30 and amount 100 take 30 from virtual
	 * and pay 70 on personal.
	 */
	private TwoAccountsAmount makePayment(
			final VirtualMoneyAccount virtualMoneyAccount,
			final PersonalMoneyAccount personalMoneyAccount,
			final String transactionId,
			final BigDecimal amount,
			final String description,
			final Metadata metadata) {
		final TwoAccountsAmount chargedAmount = calculateChargedAmount(virtualMoneyAccount, personalMoneyAccount, amount);

		// Zero shares are skipped, so neither account is touched when its part is zero.
		if (chargedAmount.virtualAmount.compareTo(BigDecimal.ZERO) > 0) {
			virtualMoneyAccount.decreaseBalance(chargedAmount.virtualAmount);
		}

		if (chargedAmount.personalAmount.compareTo(BigDecimal.ZERO) > 0) {
			personalAccountService.pay(personalMoneyAccount, transactionId, chargedAmount.personalAmount, description, metadata);
		}
		return chargedAmount;
	}

	/**
	 * Same checks as pay plus a non-blank reservationId.
	 */
	private void validateMicroReserveInput(final String customerGuid, final Long merchantAccountId, final String transactionId, final String reservationId, final BigDecimal amount) {
		validatePayInput(customerGuid, merchantAccountId, transactionId, amount);
		Validate.notBlank(reservationId, "reservationId cannot be empty");
	}

	/**
	 * Compares the customer, amount and description of the earlier reservation event returned for
	 * this merchant, transactionId and reservationId. A match returns DUPLICATE_REQUEST_OK
	 * including the reservationId; a mismatch throws DUPLICATE_TRANSACTION_ID.
	 */
	private Optional<TransactionInfo> checkMicroReserveIdempotency(final String customerGuid, final Long merchantAccountId, final String transactionId, final String reservationId, final BigDecimal amount, final String description) {
		final MoneyReservationEvent event = auditService.getNonCancelledMoneyReservationEvent(merchantAccountId, transactionId, reservationId);
		if (event != null) {
			if (
					event.getCustomer().getGuid().equals(customerGuid)
							&& event.getAmount().compareTo(amount) == 0
							&& StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Reservation for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, reservationId:{}, amount:{}, description:{}] was discarded as DUPLICATE",
						customerGuid, merchantAccountId, transactionId, reservationId, amount, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), transactionId, reservationId, event.getDate()));
			} else {
				LOGGER.info("Reservation for [customerGuid:{}, merchantAccountId:{}, transactionId:{}, reservationId:{}, amount:{}, description:{}] was discarded with ERROR - same transaction with different data has already been processed",
						customerGuid, merchantAccountId, transactionId, reservationId, amount, description);
				throw new TransactionProcessingException("Duplicate reservation with transactionId [%s] and reservationId [%s] for merchant id [%d]",
						ErrorMessageKey.DUPLICATE_TRANSACTION_ID, transactionId, reservationId, merchantAccountId);
			}
		}
		return Optional.empty();
	}

	/**
	 * Looks up the customer's open transaction by transactionId and creates and saves one when
	 * absent, so the first reservation opens the transaction. Every call then saves a new
	 * Reservation holding the virtual and personal amounts actually charged.
	 */
	private void createReservation(
			final Customer customer,
			final TwoAccountsAmount reservedAmount,
			final ApiUser merchantAccount,
			final String transactionId,
			final String reservationId) {
		OpenTransaction transaction = customer.getOpenTransactionByProvidedId(transactionId);
		if (transaction == null) {
			transaction = OpenTransaction.of(customer, merchantAccount, transactionId);
			auditDao.save(transaction);
		}

		final Reservation reservation = Reservation.of(transaction, reservedAmount.virtualAmount, reservedAmount.personalAmount, reservationId);
		auditDao.save(reservation);
	}

	/**
	 * Same split as makePayment, but the personal share is reserved rather than paid, and the
	 * reservationId is passed along. The caller persists the virtual account.
	 */
	private TwoAccountsAmount reserve(
			final VirtualMoneyAccount virtualMoneyAccount,
			final PersonalMoneyAccount personalMoneyAccount,
			final String transactionId,
			final String reservationId,
			final BigDecimal amount,
			final String description,
			final Metadata metadata) {
		final TwoAccountsAmount chargedAmount = calculateChargedAmount(virtualMoneyAccount, personalMoneyAccount, amount);

		if (chargedAmount.virtualAmount.compareTo(BigDecimal.ZERO) > 0) {
			virtualMoneyAccount.decreaseBalance(chargedAmount.virtualAmount);
		}

		if (chargedAmount.personalAmount.compareTo(BigDecimal.ZERO) > 0) {
			personalAccountService.reserve(personalMoneyAccount, transactionId, reservationId, chargedAmount.personalAmount, description, metadata);
		}
		return chargedAmount;
	}

	/**
	 * Returns a DuplicateReservationException only when the cause is a Hibernate
	 * ConstraintViolationException on unique_reservation; otherwise it returns the original
	 * exception unchanged.
	 */
	private RuntimeException wrapDuplicateReservationException(String transactionId, String reservationId, DataIntegrityViolationException exception) {
		if (exception.getCause() != null && exception.getCause() instanceof ConstraintViolationException) {
			if (isDuplicateReservation((ConstraintViolationException) exception.getCause())) {
        LOGGER.debug("Reservation [transactionId:{}, reservationId:{}] has been already created.", transactionId, reservationId);
        DuplicateReservationException duplicateReservationException = new DuplicateReservationException(exception);
        if (isUsedExternalPaymentSystem) {
          // Only for the external payment system, the exception is bound to the current thread
          // under the key rollbackException. Spring's bindResource throws IllegalStateException if
          // that key is already bound on the thread.
          TransactionSynchronizationManager.bindResource("rollbackException", duplicateReservationException);
        }
        return duplicateReservationException;
			}
		}
		return exception;
	}

	/**
	 * Matches the constraint name case-insensitively. When the driver gives no name, it falls back
	 * to searching the lowercased SQLException message, so a message containing UNIQUE_RESERVATION
	 * also counts. Returns false for a null exception or when neither source is available.
	 */
	private boolean isDuplicateReservation(ConstraintViolationException exception) {
		String uniqueReservationConstraintName = "unique_reservation";
		if (exception != null) {
			if (exception.getConstraintName() != null) {
				return exception.getConstraintName().equalsIgnoreCase(uniqueReservationConstraintName);
			} else {
				if (exception.getSQLException() != null && exception.getSQLException().getMessage() != null) {
					return exception.getSQLException().getMessage().toLowerCase().contains(uniqueReservationConstraintName);
				}
			}
		}
		return false;
	}

	/**
	 * Also used by pay and reserve. Zero is allowed and negative amounts fail with AMOUNT_TOO_LOW.
	 */
	private void validateSettleInput(Long merchantAccountId, String transactionId, BigDecimal amount) {
		validateTransactionInput(merchantAccountId, transactionId);
		Validate.notNull(amount, "amount cannot be null");
		Validate.isTrue(amount.compareTo(BigDecimal.ZERO) >= 0, ErrorMessageKey.AMOUNT_TOO_LOW, "amount [%f] must be greater or equal to 0", amount);
	}

	/**
	 * Keyed by merchant and transactionId; only amount and description are compared.
	 */
	private Optional<TransactionInfo> checkSettleIdempotency(Long merchantAccountId, String transactionId, BigDecimal settlementAmount, String description) {
		final TransactionSettlementEvent event = auditService.getTransactionSettlementEvent(merchantAccountId, transactionId);
		if (event != null) {
			if (
					event.getAmount().compareTo(settlementAmount) == 0
							&& StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Settlement of [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}] was discarded as DUPLICATE",
						merchantAccountId, transactionId, settlementAmount, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), event.getTransactionId(), event.getDate()));
			} else {
				LOGGER.info("Settlement of [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}] was discarded with ERROR - same transaction with different data has already been processed",
						merchantAccountId, transactionId, settlementAmount, description);
				throw new TransactionProcessingException("Duplicate settlement with transactionId [%s] for merchant id [%d]", ErrorMessageKey.DUPLICATE_TRANSACTION_ID, transactionId, merchantAccountId);
			}
		}
		return Optional.empty();
	}

	/**
	 * A transaction with no reservations cannot be settled, even for an amount of zero.
	 */
	private void validateOpenTransaction(Long merchantAccountId, String transactionId, OpenTransaction transaction) {
		Validate.notNull(transaction, "No open transaction for [merchantAccountId:%d, transactionId:%s] found", merchantAccountId, transactionId);
		Validate.isTrue(!transaction.getReservations().isEmpty(), ErrorMessageKey.INVALID_STATE, "Cannot settle transaction with no reservations");
	}

	/**
	 * Only a positive difference (overdraw) is checked, and only DENY_OVERDRAW rejects it; the
	 * other strategies are handled after the personal charge is attempted.
	 */
	private void validateTransactionOverdraw(Long merchantAccountId, String transactionId, BigDecimal settlementAmount, String description, TransactionOverdrawStrategy transactionOverdrawStrategy, BigDecimal settlementDifference) {
		if(settlementDifference.compareTo(BigDecimal.ZERO) > 0) {
			if(transactionOverdrawStrategy == TransactionOverdrawStrategy.DENY_OVERDRAW) {
				LOGGER.info("Settlement of [merchantAccountId:{}, transactionId:{}, settlementAmount:{}, description:{}] was discarded with ERROR - Overdrawing transactions are not allowed",
						merchantAccountId, transactionId, settlementAmount, description);
				throw new TransactionProcessingException("Settlement of transaction with amount greater than sum of reservations is not allowed", ErrorMessageKey.OVERDRAW_FORBIDDEN);
			}
		}
	}

	/**
	 * Splits a settlement into virtual and personal charges. Releasing (difference < 0) takes from
	 * the personal reservation first: personal 30, virtual 70 and difference −50 give personal 0,
	 * remaining −20 and virtual 50, a total of 50. Overdraw (difference > 0) takes extra from the
	 * virtual balance first: the same reservation with difference 30 and virtual balance 10 gives
	 * virtual 80 and personal 50.
	 */
	private TwoAccountsAmount computeSettlementAmount(BigDecimal reservedPersonalAmount, BigDecimal reservedVirtualAmount, VirtualMoneyAccount virtualAccount, BigDecimal settlementAmount, BigDecimal settlementDifference) {
		switch (settlementDifference.compareTo(BigDecimal.ZERO)) {
			case -1: {
				final BigDecimal amountToChargeFromPersonal = reservedPersonalAmount.add(settlementDifference).max(BigDecimal.ZERO);
				final BigDecimal amountReturnedToPersonal = reservedPersonalAmount.subtract(amountToChargeFromPersonal);
				final BigDecimal remainingSettlementDifference = settlementDifference.add(amountReturnedToPersonal);
				final BigDecimal amountToChargeFromVirtual = reservedVirtualAmount.add(remainingSettlementDifference);
				return TwoAccountsAmount.of(amountToChargeFromVirtual, amountToChargeFromPersonal);
			}
			case 0:
				return TwoAccountsAmount.of(reservedVirtualAmount, reservedPersonalAmount);
			case 1: {
				final BigDecimal amountForSettlementOnVirtualAccount = virtualAccount == null ? BigDecimal.ZERO : virtualAccount.getBalance().min(settlementDifference);
				final BigDecimal virtualAmountToCharge = reservedVirtualAmount.add(amountForSettlementOnVirtualAccount);
				final BigDecimal remainingSettlementDifference = settlementDifference.subtract(amountForSettlementOnVirtualAccount);
				return TwoAccountsAmount.of(virtualAmountToCharge, reservedPersonalAmount.add(remainingSettlementDifference));
			}
		}
		// Only satisfies the compiler's need for a return on every path, since
		// BigDecimal.compareTo yields only −1, 0 or 1.
		throw new IllegalStateException();
	}

	/**
	 * Adds back the excess when settled < reserved, takes the extra when settled > reserved, and
	 * leaves the balance alone when they are equal. It always calls updateVirtualAccount, which
	 * does nothing for a null account.
	 */
	private void updateBalanceOnVirtualAccount(VirtualMoneyAccount virtualMoneyAccount, BigDecimal reservedAmount, BigDecimal settledAmount) {
		if(virtualMoneyAccount != null) {
			switch (settledAmount.compareTo(reservedAmount)) {
				case -1: {
					virtualMoneyAccount.increaseBalance(reservedAmount.subtract(settledAmount));
					break;
				}
				case 1: {
					virtualMoneyAccount.decreaseBalance(settledAmount.subtract(reservedAmount));
					break;
				}
			}
		}
		updateVirtualAccount(virtualMoneyAccount);
	}

	/**
	 * The merchant id must be present and the transactionId non-blank; shared by the settle,
	 * cancel and reservation checks.
	 */
	private void validateTransactionInput(Long merchantAccountId, String transactionId) {
		Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
		Validate.notBlank(transactionId, "transactionId cannot be empty");
	}

	/**
	 * Keyed by merchant and transactionId; only the description is compared, so a repeat with
	 * another description throws.
	 */
	private Optional<TransactionInfo> checkCancelTransactionIdempotency(Long merchantAccountId, String transactionId, String description) {
		final TransactionCancellationEvent event = auditService.getTransactionCancellationEvent(merchantAccountId, transactionId);
		if (event != null) {
			if (StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Transaction cancellation for [transactionId:{}, merchantAccountId:{}, description:{}] was discarded as DUPLICATE",
						transactionId, merchantAccountId, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), transactionId, event.getDate()));
			} else {
				LOGGER.info("Transaction cancellation for [transactionId:{}, merchantAccountId:{}, description:{}] was discarded with ERROR - same transaction with different data has already been processed",
						transactionId, merchantAccountId, description);
				throw new TransactionProcessingException("Duplicate cancellation with transactionId [%s] for merchant id [%d]", ErrorMessageKey.DUPLICATE_TRANSACTION_ID, transactionId, merchantAccountId);
			}
		}

		return Optional.empty();
	}

	/**
	 * Each of the three identifiers must be present; transactionId and reservationId must also be
	 * non-blank.
	 */
	private void validateCancelReservationInput(final Long merchantAccountId, final String transactionId, final String reservationId) {
		Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
		Validate.notBlank(transactionId, "transactionId cannot be empty");
		Validate.notBlank(reservationId, "reservationId cannot be empty");
	}

	/**
	 * Looks at the most recent cancellation of this reservation, so a reservationId that was
	 * cancelled several times is matched against its last cancellation.
	 */
	private Optional<TransactionInfo> checkCancelReservationIdempotency(Long merchantAccountId, String transactionId, String reservationId, String description) {
		final ReservationCancellationEvent event = auditService.getLastReservationCancellationEvent(merchantAccountId, transactionId, reservationId);
		if (event != null) {
			if (StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Reservation cancellation for [transactionId:{}, reservationId:{}, merchantAccountId:{}, description:{}] was discarded as DUPLICATE",
						transactionId, reservationId, merchantAccountId, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), transactionId, event.getDate()));
			} else {
				LOGGER.info("Reservation cancellation for [transactionId:{}, reservationId:{}, merchantAccountId:{}, description:{}] was discarded with ERROR - same transaction with different data has already been processed",
						transactionId, reservationId, merchantAccountId, description);
				throw new TransactionProcessingException("Duplicate cancellation with transactionId [%s] and reservationId [%s] for merchant id [%d]", ErrorMessageKey.DUPLICATE_TRANSACTION_ID, transactionId, reservationId, merchantAccountId);
			}
		}

		return Optional.empty();
	}

	/**
	 * The personal cap is what was paid on personal plus the personal write-offs, minus what has
	 * already been refunded; the rest of the request goes to virtual. Example: personal 60,
	 * write-offs 10, refunded 20 and request 80 give personal 50 and virtual 30. Once refunds
	 * reach 70, everything goes to virtual.
	 */
	private TwoAccountsAmount getAmountToRefund(BigDecimal amountToRefund, ConcludedTransaction transaction, BigDecimal refundedAmount, List<DebtWriteOffEvent> writeOffEvents) {
		final BigDecimal totalPersonalWriteOff = writeOffEvents.stream()
			.map(DebtWriteOffEvent::getPersonalAmount)
			.reduce(BigDecimal.ZERO, BigDecimal::add);
		final BigDecimal personalTransactionAmount = transaction.getPersonalAmount().add(totalPersonalWriteOff);
		final BigDecimal amountToRefundOnPersonal = refundedAmount.compareTo(personalTransactionAmount) >= 0 ?
				BigDecimal.ZERO : personalTransactionAmount.subtract(refundedAmount).min(amountToRefund);
		final BigDecimal amountToRefundOnVirtual = amountToRefund.subtract(amountToRefundOnPersonal);
		return TwoAccountsAmount.of(amountToRefundOnVirtual, amountToRefundOnPersonal);
	}

	/**
	 * With a null account nothing is credited or persisted.
	 */
	private void refundVirtualAccount(VirtualMoneyAccount virtualAccount, BigDecimal amount) {
		if(virtualAccount != null) {
			virtualAccount.increaseBalance(amount);
		}
		updateVirtualAccount(virtualAccount);
	}

	private void checkRefundPossibility(final ConcludedTransaction transaction, final BigDecimal amount, final BigDecimal refundedAmount, final String requestId, final String description, final Optional<DebtRegistrationEvent> debtRegistration, final List<DebtWriteOffEvent> writeOffEvents) {
		if (refundNotPossible(transaction, refundedAmount, amount, debtRegistration, writeOffEvents)) {
      LOGGER.info("Refund of transaction [transactionId:{}, merchantAccountId:{}, requestId:{}, amount:{}, description:{}] was NOT ALLOWED",
          transaction.getTransactionId(), transaction.getMerchantAccount().getId(), requestId, amount, description);
			throw new TransactionProcessingException("Refund of transaction [%s] not possible", ErrorMessageKey.REFUND_NOT_ALLOWED, transaction.getTransactionId());
		}
	}

	/**
	 * Either check failing blocks the refund: refundUtil's rules, or the customer's deposit going
	 * over its maximum limit once this amount is added.
	 */
	private boolean refundNotPossible(final ConcludedTransaction transaction, final BigDecimal refundedAmount, final BigDecimal amountToRefund, final Optional<DebtRegistrationEvent> debtRegistration, final List<DebtWriteOffEvent> writeOffEvents) {
		return refundUtil.refundNotPossible(transaction.getDate(), transaction.getAmount(),
				refundedAmount, amountToRefund, debtRegistration, writeOffEvents) || depositWillExceedMaximumLimit(transaction.getCustomer(), amountToRefund);
	}

	/**
	 * Returns zero for an empty list.
	 */
	private BigDecimal getRefundedAmount(final List<TransactionRefundEvent> refunds) {
		BigDecimal result = BigDecimal.ZERO;
		for (TransactionRefundEvent refund : refunds) {
			result = result.add(refund.getAmount());
		}
		return result;
	}

	private void validateRefundInput(Long merchantAccountId, String transactionId, String requestId, BigDecimal amount) {
		Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
		Validate.notBlank(transactionId, "transactionId cannot be empty");
		Validate.notBlank(requestId, "requestId cannot be empty");
		validateAmount(amount);
	}

	/**
	 * Finds the earlier refund by merchant and requestId; the amount, the parent transactionId and
	 * the description must all match for it to count as a duplicate.
	 */
	private Optional<TransactionInfo> checkRefundIdempotency(Long merchantAccountId, String transactionId, String requestId, BigDecimal amount, String description) {
		final TransactionRefundEvent event = auditService.getRefundEventFor(merchantAccountId, requestId);
		if (event != null) {
			if (
					amount.compareTo(event.getAmount()) == 0
							&& transactionId.equals(event.getTransaction().getTransactionId())
							&& StringUtils.equals(event.getDescription(), description)) {
				LOGGER.info("Refund of transaction [transactionId:{}, merchantAccountId:{}, requestId:{}, amount:{}, description:{}] was discarded as DUPLICATE",
						transactionId, merchantAccountId, requestId, amount, description);
				return Optional.of(TransactionInfo.of(TransactionInfo.TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), transactionId, event.getDate()));
			} else {
				LOGGER.info("Refund of transaction [transactionId:{}, merchantAccountId:{}, requestId:{}, amount:{}, description:{}] was discarded with ERROR - same transaction with different data has already been processed",
						transactionId, merchantAccountId, requestId, amount, description);
				throw new TransactionProcessingException("Duplicate refund request id [%s] of transaction id [%s] for merchant id [%d]", ErrorMessageKey.DUPLICATE_TRANSACTION_ID, requestId, transactionId, merchantAccountId);
			}
		}
		return Optional.empty();
	}

	/**
	 * Logs the caller's context message, then throws INSUFFICIENT_BALANCE with the account owner's
	 * GUID. pay lets it propagate, while reserve turns it into a FAILED result.
	 */
	private void checkAccountBalance(final VirtualMoneyAccount virtualMoneyAccount, final PersonalMoneyAccount personalMoneyAccount, final BigDecimal amount, final String message, final Metadata metadata) {
		if (!isBalanceSufficientForAmount(virtualMoneyAccount, personalMoneyAccount, amount, metadata)) {
			LOGGER.info(message);
			throw new TransactionProcessingException(
					"Insufficient balance on customer account with guid [%s]. Requested [%f]",
					ErrorMessageKey.INSUFFICIENT_BALANCE, personalMoneyAccount.getAccountOwner().getGuid(), amount
			);
		}
	}

	/**
	 * The virtual account's own check is tried first, then the virtual balance alone, and only
	 * then the available personal balance is fetched and added. Example: virtual 30, available
	 * personal 50 and amount 70 pass because 80 ≥ 70.
	 */
	private boolean isBalanceSufficientForAmount(final VirtualMoneyAccount virtualMoneyAccount, final PersonalMoneyAccount personalMoneyAccount, final BigDecimal amount, final Metadata metadata) {
		if (virtualMoneyAccount != null && virtualMoneyAccount.hasSufficientBalanceForTransaction(amount))
			return true;
		final BigDecimal virtualAccountBalance = virtualMoneyAccount == null ? BigDecimal.ZERO : virtualMoneyAccount.getBalance();
		if (virtualAccountBalance.compareTo(amount) >= 0) {
			return true;
		}
		final BigDecimal personalAccountBalance = personalAccountService.getBalanceInfo(personalMoneyAccount, metadata).getAvailableBalance();
		return (virtualAccountBalance.add(personalAccountBalance).compareTo(amount) >= 0);
	}

	/**
	 * Persists only when an account exists, so callers can pass a null virtual account.
	 */
	private void updateVirtualAccount(VirtualMoneyAccount virtualMoneyAccount) {
		if (virtualMoneyAccount != null) {
			auditDao.update(virtualMoneyAccount);
		}
	}

	/**
	 * Example: virtual balance 30 and amount 100 give virtual 30 and personal 70; balance 150
	 * gives virtual 100 and personal 0. A customer without a virtual account pays everything from
	 * personal.
	 */
	private TwoAccountsAmount calculateChargedAmount(VirtualMoneyAccount virtualMoneyAccount, PersonalMoneyAccount personalMoneyAccount, BigDecimal amount) {
		final BigDecimal amountToTakeFromVirtual = virtualMoneyAccount == null ? BigDecimal.ZERO : virtualMoneyAccount.getBalance().min(amount);
		final BigDecimal amountToTakeFromPersonal = amount.subtract(amountToTakeFromVirtual);
		return TwoAccountsAmount.of(amountToTakeFromVirtual, amountToTakeFromPersonal);
	}

	/**
	 * Only changes the balance in memory; callers follow with updateVirtualAccount.
	 */
	private void increaseVirtualAccountBalance(VirtualMoneyAccount virtualMoneyAccount, BigDecimal reservedVirtualAmount) {
		if (virtualMoneyAccount != null) {
			virtualMoneyAccount.increaseBalance(reservedVirtualAmount);
		}
	}

	/**
	 * Strictly positive amounts only; used for refunds.
	 */
	private void validateAmount(BigDecimal amount) {
		Validate.notNull(amount, "amount cannot be null");
		Validate.isTrue(amount.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW, "amount must be > 0");
	}

	/**
	 * Only ENABLED passes, so pay, reserve and settle refuse customers in any other state.
	 */
	private void validateCustomerState(Customer customer) {
		Validate.isTrue(customer.getState() == CustomerState.ENABLED, ErrorMessageKey.INVALID_STATE, "customer is in invalid state. expected [%s], actual [%s]", CustomerState.ENABLED, customer.getState());
	}

	private void validateNonRemovedCustomer(final Customer customer) {
		Validate.isTrue(customer.getState() != CustomerState.REMOVED, ErrorMessageKey.INVALID_STATE, "Customer is in REMOVED state. Removed customer cannot perform refundation.");
	}

	/**
	 * Used before reserving and before cancelling a reservation: the input must be valid and the
	 * transaction neither settled nor cancelled.
	 */
	private void validateUnfinishedTransaction(String transactionId, Long merchantId) {
		validateTransactionInput(merchantId, transactionId);
		validateNonSettledTransaction(transactionId, merchantId);
		validateNonCancelledTransaction(transactionId, merchantId);
	}

	/**
	 * Any cancellation event for this merchant and transactionId blocks the operation with
	 * CANCELLED_TRANSACTION.
	 */
	private void validateNonCancelledTransaction(String transactionId, Long merchantId) {
		final TransactionCancellationEvent event = auditService.getTransactionCancellationEvent(merchantId, transactionId);
		if (event != null) {
			throw new TransactionProcessingException("Operation cannot be performed. The transaction [%s] for API user [%d] was already cancelled.",
					ErrorMessageKey.CANCELLED_TRANSACTION, transactionId, merchantId);
		}
	}

	/**
	 * Any settlement event for this merchant and transactionId blocks the operation with
	 * SETTLED_TRANSACTION.
	 */
	private void validateNonSettledTransaction(String transactionId, Long merchantId) {
		final TransactionSettlementEvent event = auditService.getTransactionSettlementEvent(merchantId, transactionId);
		if (event != null) {
			throw new TransactionProcessingException("Operation cannot be performed. The transaction [%s] for API user [%d] was already settled.",
					ErrorMessageKey.SETTLED_TRANSACTION, transactionId, merchantId);
		}
	}

	/**
	 * Returns null rather than zero when there is no virtual account, so audit events can record a
	 * null virtual balance.
	 */
	private BigDecimal getVirtualBalance(final Customer customer, final ApiUser merchant) {
		VirtualMoneyAccount virtualMoneyAccount = customer.getVirtualAccountFor(merchant);
		return virtualMoneyAccount != null ? virtualMoneyAccount.getBalance() : null;
	}

	/**
	 * Fetches the proxied bean from the context, so annotations on the called method such as
	 * REQUIRES_NEW on reserve take effect.
	 */
	private TransactionProcessingService getSpringProxyOfThis() {
		return applicationContext.getBean(TransactionProcessingService.class);
	}
}
