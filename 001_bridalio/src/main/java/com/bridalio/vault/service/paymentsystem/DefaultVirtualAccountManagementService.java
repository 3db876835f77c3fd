/*
 * Changes the balance a customer holds in a per-merchant virtual money account, for cash-desk
 * operations, request-id API calls, balance resets, initial balances and periodic recharges. The
 * public operations validate their input, require the customer to be ENABLED, find or create the
 * virtual account and usually pass it to customerDao.lock, change the balance, save an audit event
 * through auditService, then write the account through auditDao. Request-id operations first look
 * up an earlier event by merchant and request id, returning DUPLICATE_REQUEST_OK for an identical
 * repeat and throwing for a mismatched one. Increases, recharges and positive resets flush and
 * then call the inherited settleDebts.
 */
package com.bridalio.vault.service.paymentsystem;

import com.google.common.base.Optional;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.AuditDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceResetEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.recharge.RechargeStrategy;
import com.bridalio.vault.domain.recharge.audit.RechargeEvent;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.TransactionProcessingException;
import com.bridalio.vault.service.transaction.TransactionInfo;
import com.bridalio.vault.service.transaction.TransactionInfo.TransactionStatus;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.transaction.TransactionWithTimeout;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles logic of creating, recharging and decreasing balances of customer's virtual accounts
 *
 */
@Service
@TransactionWithTimeout
public class DefaultVirtualAccountManagementService extends BaseCustomerBalanceChangeService implements VirtualAccountManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVirtualAccountManagementService.class);

    /**
     * Used both to find earlier balance events by merchant and request id for the idempotency
     * checks and to write and flush the changed virtual accounts.
     */
    @Autowired
    private AuditDao auditDao;

    /**
     * Cash-desk variant of the increase: it has no request id, so unlike the request-id overload
     * it runs no duplicate check and returns the saved event itself instead of a TransactionInfo.
     */
    @Override
    public BalanceIncreaseEvent increaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String description,CashDeskOperator operator, CashDesk cashDesk, Metadata metadata) {
        // Operator and cash desk are guarded against null here because this log runs before
        // validation rejects them.
        LOGGER.debug("Attempting to increase balance for [customerGuid:{}, merchantAccountId:{}, description:{}, operatorGuid: {}, cashDeskId: {}] by amount [{}]",
                customerGuid, merchantAccountId, description, (operator == null ? null : operator.getExternalId()), (cashDesk == null ? null : cashDesk.getId()), amount);
        validateIncreaseDecreaseInput(customerGuid, merchantAccountId, amount, operator, cashDesk);
        Customer customer = getCustomer(customerGuid);
        validateCustomerState(customer);
        ApiUser merchantAccount = getMerchantAccount(merchantAccountId);
        // A missing account is created and flushed first, so the lock and the balance change below
        // always act on a persisted account.
        VirtualMoneyAccount virtualMoneyAccount = getOrCreateLockedVirtualAccount(customer, merchantAccount);
        virtualMoneyAccount.increaseBalance(amount);
        // The balances recorded in the event are read after increaseBalance, so they are
        // post-change values: a virtual balance of 10 raised by 5 is recorded as 15.
        BalanceIncreaseEvent event = BalanceIncreaseEvent.of(customer, merchantAccount, amount, getPersonalAccountBalance(customer, metadata),
            getVirtualBalance(customer, merchantAccount), operator, cashDesk, description, DateUtil.nowUtc());
        auditService.save(event, metadata);
        auditDao.update(virtualMoneyAccount);
        // The flush writes the new balance and event before settleDebts runs, so the debt
        // settlement that follows starts after the increase.
        auditDao.flush();
        settleDebts(customer, metadata);
        LOGGER.info("Increased balance for [customerGuid:{}, merchantAccountId:{}, description:{}, operatorGuid: {}, cashDeskId: {}] by amount [{}]",
                customerGuid, merchantAccountId, description, operator.getExternalId(), cashDesk.getId(), amount);
        return event;

    }


    /**
     * Creates a fresh virtual account holding initialBalance, without looking for an existing one,
     * without locking it and without settling debts.
     */
    @Override
    public TransactionInfo initialBalance(Customer customer, ApiUser merchantAccount, BigDecimal initialBalance, String description, Metadata metadata) {
        LOGGER.debug("Attempting to set initial balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                customer.getGuid(), merchantAccount.getId(), description, initialBalance);
        Validate.notNull(customer, "customer cannot be null");
        Validate.notNull(merchantAccount, "mechantAccount cannot be null");
        Validate.notNull(initialBalance, "initialBalance cannot be null");
        Validate.isTrue(initialBalance.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW,
                "Deposit [%f] cannot be <= 0.", initialBalance);
        // The request id is derived from the customer id, so customer 42 gets "Initial balance
        // 42"; it is never checked against earlier events.
        String requestId = String.format("Initial balance %d", customer.getId());
        validateCustomerState(customer);
        VirtualMoneyAccount virtualMoneyAccount = createVirtualAccountWithBalance(customer, merchantAccount, initialBalance);
        // virtualMoneyAccount.getBalance() equals initialBalance here, because
        // createVirtualAccountWithBalance has just set it.
        AuditEvent event = BalanceIncreaseEvent.of(customer, merchantAccount, initialBalance,
            getPersonalAccountBalance(customer, metadata), virtualMoneyAccount.getBalance(), requestId, description, DateUtil.nowUtc());
        auditService.save(event, metadata);
        // save rather than update, since the account was created in this call with no flush and is
        // not yet written by auditDao.
        auditDao.save(virtualMoneyAccount);
        LOGGER.info("Initial balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                customer.getGuid(), merchantAccount.getId(), description, initialBalance);
        return TransactionInfo.of(TransactionStatus.SUCCESS, event.getId(), requestId, event.getDate());
    }

    /**
     * Request-id variant of the increase: a repeated request id for the same merchant returns the
     * earlier result instead of adding the amount twice.
     */
    @Override
    public TransactionInfo increaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata) {
        LOGGER.debug("Attempting to increase balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                customerGuid, merchantAccountId, description, amount);
        validateIncreaseDecreaseInput(customerGuid, merchantAccountId, amount, requestId);
        // The lookup is keyed on merchant and request id, so the same request id under another
        // merchant is treated as a new operation.
        BalanceIncreaseEvent event = auditDao.getBalanceIncreaseEvent(merchantAccountId, requestId);

        // Returns a DUPLICATE_REQUEST_OK result for an identical repeat, throws for a conflicting
        // one and is absent when no earlier event exists.
        Optional<TransactionInfo> duplicateTransactionResult = checkBalanceEventIdempotency(event, "increase", customerGuid, merchantAccountId, amount, requestId, description);
        if (duplicateTransactionResult.isPresent()) {
            return duplicateTransactionResult.get();
        }

        Customer customer = getCustomer(customerGuid);
        validateCustomerState(customer);
        ApiUser merchantAccount = getMerchantAccount(merchantAccountId);
        VirtualMoneyAccount virtualMoneyAccount = getOrCreateLockedVirtualAccount(customer, merchantAccount);
        virtualMoneyAccount.increaseBalance(amount);
        // The event variable is reused for the new event; the looked-up one was null, since any
        // found event either returned or threw above.
        event = BalanceIncreaseEvent.of(customer, merchantAccount, amount,
                getPersonalAccountBalance(customer, metadata), getVirtualBalance(customer, merchantAccount), requestId, description, DateUtil.nowUtc());
        auditService.save(event, metadata);
        auditDao.update(virtualMoneyAccount);
        auditDao.flush();
        settleDebts(customer, metadata);
        LOGGER.info("Increased balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                customerGuid, merchantAccountId, description, amount);
        return TransactionInfo.of(TransactionStatus.SUCCESS, event.getId(), requestId, event.getDate());
    }


    /**
     * Cash-desk variant of the decrease: it returns the saved event, runs no duplicate check and
     * never calls settleDebts.
     */
    @Override
    public BalanceDecreaseEvent decreaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String description, CashDeskOperator operator, CashDesk cashDesk, Metadata metadata) {
        LOGGER.debug("Attempting to decrease balance for [customerGuid:{}, merchantAccountId:{}, description:{}, operatorGuid: {}, cashDeskId: {}] by amount [{}]",
                customerGuid, merchantAccountId, description, (operator == null ? null : operator.getExternalId()), (cashDesk == null ? null : cashDesk.getId()), amount);
        validateIncreaseDecreaseInput(customerGuid, merchantAccountId, amount, operator, cashDesk);
        Customer customer = getCustomer(customerGuid);
        validateCustomerState(customer);
        ApiUser merchantAccount = getMerchantAccount(merchantAccountId);
        // The account comes from getOrCreateLockedVirtualAccount, so a customer with no account
        // for this merchant gets one created before the funds check.
        VirtualMoneyAccount virtualMoneyAccount = getOrCreateLockedVirtualAccount(customer, merchantAccount);
        // The balance must be at least the amount: with a balance of 20, a decrease of 20 succeeds
        // and leaves 0, while 20.01 throws INSUFFICIENT_ACCOUNT_BALANCE.
        if (virtualMoneyAccount != null && virtualMoneyAccount.getBalance().compareTo(amount) >= 0) {
            virtualMoneyAccount.decreaseBalance(amount);
            BalanceDecreaseEvent event = BalanceDecreaseEvent.of(customer, merchantAccount, amount,
                getPersonalAccountBalance(customer, metadata), getVirtualBalance(customer, merchantAccount), operator, cashDesk, description, DateUtil.nowUtc());
            auditService.save(event, metadata);
            auditDao.update(virtualMoneyAccount);
            auditDao.flush();
            LOGGER.info("Decreased balance for [customerGuid:{}, merchantAccountId:{}, description:{}, operatorGuid: {}, cashDeskId: {}] by amount [{}]",
                    customerGuid, merchantAccountId, description, operator.getExternalId(), cashDesk.getId(), amount);
            return event;
        } else {
            throw new TransactionProcessingException("Decrease balance for [customerGuid:%s, merchantAccountId:%d, description:%s] by amount [%f] FAILED due to insufficient funds.",
                    ErrorMessageKey.INSUFFICIENT_ACCOUNT_BALANCE, customerGuid, merchantAccountId, description, amount);
        }
    }


    /**
     * Request-id variant of the decrease: it uses the same duplicate check as the increase and
     * does not create a missing account.
     */
    @Override
    public TransactionInfo decreaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata) {
        LOGGER.debug("Attempting to decrease balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                customerGuid, merchantAccountId, description, amount);
        validateIncreaseDecreaseInput(customerGuid, merchantAccountId, amount, requestId);
        BalanceDecreaseEvent event = auditDao.getBalanceDecreaseEvent(merchantAccountId, requestId);

        Optional<TransactionInfo> duplicateTransactionResult = checkBalanceEventIdempotency(event, "decrease", customerGuid, merchantAccountId, amount, requestId, description);
        if (duplicateTransactionResult.isPresent()) {
            return duplicateTransactionResult.get();
        }

        Customer customer = getCustomer(customerGuid);
        validateCustomerState(customer);
        ApiUser merchantAccount = getMerchantAccount(merchantAccountId);
        // getLockedVirtualAccount is inherited and may return null; a null account falls through
        // to the insufficient-funds exception below.
        VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchantAccount);
        if (virtualMoneyAccount != null && virtualMoneyAccount.getBalance().compareTo(amount) >= 0) {
            virtualMoneyAccount.decreaseBalance(amount);
            event = BalanceDecreaseEvent.of(customer, merchantAccount, amount,
                    getPersonalAccountBalance(customer, metadata), getVirtualBalance(customer, merchantAccount), requestId, description, DateUtil.nowUtc());
            auditService.save(event, metadata);
            // Unlike the cash-desk decrease, no auditDao.flush follows this update.
            auditDao.update(virtualMoneyAccount);
            LOGGER.info("Decreased balance for [customerGuid:{}, merchantAccountId:{}, description:{}] by amount [{}]",
                    customerGuid, merchantAccountId, description, amount);
            return TransactionInfo.of(TransactionStatus.SUCCESS, event.getId(), requestId, event.getDate());
        } else {
            throw new TransactionProcessingException("Decrease balance for [customerGuid:%s, merchantAccountId:%d, description:%s] by amount [%f] FAILED due to insufficient funds.",
                    ErrorMessageKey.INSUFFICIENT_ACCOUNT_BALANCE, customerGuid, merchantAccountId, description, amount);
        }
    }

    /**
     * Sets the balance to an absolute value, which may be zero, and records the signed difference
     * as the change.
     */
    @Override
    public TransactionInfo resetBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata) {
        LOGGER.debug("Attempting to reset balance for [customerGuid:{}, merchantAccountId:{}, description:{}] to amount [{}]",
                customerGuid, merchantAccountId, description, amount);
        // The reset validation accepts zero, unlike the increase and decrease checks, which
        // require a strictly positive amount.
        validateResetInput(customerGuid, merchantAccountId, amount, requestId);
        BalanceResetEvent event = auditDao.getBalanceResetEvent(merchantAccountId, requestId);

        Optional<TransactionInfo> duplicateTransactionResult = checkBalanceEventIdempotency(event, "reset", customerGuid, merchantAccountId, amount, requestId, description);
        if (duplicateTransactionResult.isPresent()) {
            return duplicateTransactionResult.get();
        }

        Customer customer = getCustomer(customerGuid);
        validateCustomerState(customer);
        ApiUser merchantAccount = getMerchantAccount(merchantAccountId);
        VirtualMoneyAccount virtualMoneyAccount = getLockedVirtualAccount(customer, merchantAccount);
        // Without an existing account, a reset to zero does nothing, while any other target
        // creates and locks a new account first.
        if (virtualMoneyAccount == null) {
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                // No event is saved in this case and the event id is reported as 0; event is
                // always null here, because a found event either returned or threw above, so the
                // date is the current time.
                return TransactionInfo.of(TransactionStatus.SUCCESS, 0L, requestId, event == null ? DateUtil.nowUtc() : event.getDate());
            } else {
                virtualMoneyAccount = creteLockedVirtualAccount(customer, merchantAccount);
            }
        }
        // Computed before setBalance overwrites the old value; with a current balance of 30, a
        // target of 50 gives +20 and a target of 10 gives -20.
        BigDecimal balanceChange = amount.subtract(virtualMoneyAccount.getBalance());
        virtualMoneyAccount.setBalance(amount);
        event = BalanceResetEvent.of(customer, merchantAccount, amount, balanceChange, requestId, description, DateUtil.nowUtc());
        auditService.save(event, metadata);
        auditDao.update(virtualMoneyAccount);
        auditDao.flush();

        // Only a rise in balance settles debts: in the example above +20 triggers settleDebts and
        // -20 does not.
        if (balanceChange.compareTo(BigDecimal.ZERO) > 0) {
            settleDebts(customer, metadata);
        }
        // The final balances are read after settleDebts, so they include any debt settlement, and
        // they are set on the event after auditService.save has already run.
        event.setFinalPersonalBalance(getPersonalAccountBalance(event.getCustomer(), metadata));
        event.setFinalVirtualBalance(getVirtualBalance(event.getCustomer(), event.getMerchantAccount()));
        LOGGER.info("Balance for [customerGuid:{}, merchantAccountId:{}, description:{}] was reset to amount [{}]",
                customerGuid, merchantAccountId, description, amount);
        return TransactionInfo.of(TransactionStatus.SUCCESS, event.getId(), requestId, event.getDate());
    }

    /**
     * Adds amountToAdd to the customer's account for the merchant, records configuredAmount and
     * the strategy alongside it in a RechargeEvent and then settles debts. Customer and merchant
     * are passed in as objects rather than looked up by guid and id.
     */
    @Override
    public void processPeriodicRecharge(Customer customer, ApiUser merchantAccount, BigDecimal amountToAdd, RechargeStrategy rechargeStrategy,
            String rechargeName, BigDecimal configuredAmount, Metadata metadata) {

        validateRechargeInput(customer, merchantAccount, amountToAdd, rechargeStrategy, rechargeName, configuredAmount);

        VirtualMoneyAccount virtualAccount = getOrCreateLockedVirtualAccount(customer, merchantAccount);
        // The account is created if missing and locked before the increase, in the same way as the
        // increase operations.
        virtualAccount.increaseBalance(amountToAdd);

        RechargeEvent event = RechargeEvent.of(DateUtil.nowUtc(), configuredAmount, amountToAdd, rechargeStrategy, customer, merchantAccount, rechargeName);
        auditService.save(event, metadata);
        auditDao.update(virtualAccount);
        auditDao.flush();

        settleDebts(customer, metadata);
        // As in resetBalance, the final balances are read after settleDebts, so they reflect any
        // settlement it made.
        event.setFinalPersonalBalance(getPersonalAccountBalance(event.getCustomer(), metadata));
        event.setFinalVirtualBalance(getVirtualBalance(event.getCustomer(), event.getMerchantAccount()));
    }

    /**
     * Beyond the null checks, this requires a strictly positive amountToAdd and a non-blank
     * rechargeName, and it includes the ENABLED state check, so processPeriodicRecharge needs no
     * separate call.
     */
    private void validateRechargeInput(Customer customer, ApiUser merchantAccount, BigDecimal amountToAdd, RechargeStrategy rechargeStrategy,
            String rechargeName, BigDecimal configuredAmount) {
        Validate.notNull(customer, "customer cannot be null");
        Validate.notNull(merchantAccount, "merchantAccount cannot be null");
        Validate.notNull(amountToAdd, "amountToAdd cannot be null");
        Validate.isTrue(amountToAdd.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW,
                "Deposit [%f] cannot be <= 0.", amountToAdd);
        Validate.notNull(rechargeStrategy, "rechargeStrategy cannot be null");
        Validate.notBlank(rechargeName, "rechargeName cannot be null");
        Validate.notNull(configuredAmount, "configuredAmount cannot be null");
        validateCustomerState(customer);
    }

    /**
     * Used by the request-id increase and decrease: a blank guid or request id, a null amount or
     * merchant id, or an amount of zero or less fails.
     */
    private void validateIncreaseDecreaseInput(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId) {
        Validate.notBlank(customerGuid, "customerGuid cannot be empty");
        Validate.notBlank(requestId, "requestId cannot be empty");
        Validate.notNull(amount, "amount cannot be null");
        Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
        Validate.isTrue(amount.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW,
                "Deposit [%f] cannot be <= 0.", amount);
    }

    /**
     * Used by the cash-desk operations, which require the operator and cash desk in place of a
     * request id.
     */
    private void validateIncreaseDecreaseInput(String customerGuid, Long merchantAccountId, BigDecimal amount, CashDeskOperator operator, CashDesk cashDesk) {
        Validate.notBlank(customerGuid, "customerGuid cannot be empty");
        Validate.notNull(cashDesk, "cashDesk cannot be null");
        Validate.notNull(operator, "operator cannot be null");
        Validate.notNull(amount, "amount cannot be null");
        Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
        Validate.isTrue(amount.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW,
                "Deposit [%f] cannot be <= 0.", amount);
    }

    /**
     * Same as the request-id check, except that zero is allowed, so a reset to 0 is valid and only
     * negative targets fail.
     */
    private void validateResetInput(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId) {
        Validate.notBlank(customerGuid, "customerGuid cannot be empty");
        Validate.notBlank(requestId, "requestId cannot be empty");
        Validate.notNull(amount, "amount cannot be null");
        Validate.notNull(merchantAccountId, "merchantAccountId cannot be null");
        Validate.isTrue(amount.compareTo(BigDecimal.ZERO) >= 0, ErrorMessageKey.AMOUNT_TOO_LOW,
                "Deposit [%f] cannot be < 0.", amount);
    }

    /**
     * Any state other than ENABLED fails with INVALID_STATE, and the message reports the expected
     * and actual state.
     */
    private void validateCustomerState(Customer customer) {
        Validate.isTrue(customer.getState() == CustomerState.ENABLED, ErrorMessageKey.INVALID_STATE,
                "customer is in invalid state. expected [%s], actual [%s]", CustomerState.ENABLED, customer.getState());
    }

    /**
     * The event was found by merchant and request id, so a match here also needs the same customer
     * guid, an amount equal by compareTo and the same description. 5.0 and 5.00 count as the same
     * amount, and two null descriptions match through StringUtils.equals.
     */
    private Optional<TransactionInfo> checkBalanceEventIdempotency(BalanceEvent event, String operation, String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description) {
        if (event != null) {
            if (event.getCustomer().getGuid().equals(customerGuid) && event.getAmount().compareTo(amount) == 0 &&
                    StringUtils.equals(event.getDescription(), description)) {
                LOGGER.info("Balance {} by amount [{}] for [customerGuid:{}, merchantAccountId:{}, description:{}] was discarded as DUPLICATE",
                        operation, amount, customerGuid, merchantAccountId, description);
                // The duplicate result reports the original event's id, request id and date, not
                // new values.
                return Optional.of(TransactionInfo.of(TransactionStatus.DUPLICATE_REQUEST_OK, event.getId(), event.getRequestId(), event.getDate()));
            } else {
                LOGGER.info("Balance {} by amount [{}] for [customerGuid:{}, merchantAccountId:{}, description:{}] was discarded with ERROR - same requestId with different data has already been processed",
                        operation, amount, customerGuid, merchantAccountId, description);
                // A request id already used for this merchant with a different customer, amount or
                // description is rejected with DUPLICATE_TRANSACTION_ID.
                throw new TransactionProcessingException("Duplicate operation with requestId [%s] for merchant id [%d]",
                        ErrorMessageKey.DUPLICATE_TRANSACTION_ID, requestId, merchantAccountId);
            }
        }
        return Optional.absent();
    }

    /**
     * The result is null when the customer has no account for this merchant; callers handle that
     * case through the create methods.
     */
    private VirtualMoneyAccount getVirtualAccount(Customer customer, ApiUser merchant) {
        return customer.getVirtualAccountFor(merchant);
    }

    /**
     * Creation goes through creteVirtualAccount, which flushes, so the new account is written
     * before customerDao.lock is called on it.
     */
    private VirtualMoneyAccount getOrCreateLockedVirtualAccount(Customer customer, ApiUser merchantAccount) {
        VirtualMoneyAccount virtualAccount = getVirtualAccount(customer, merchantAccount);
        if (virtualAccount == null) {
            virtualAccount = creteVirtualAccount(customer, merchantAccount);
        }
        customerDao.lock(virtualAccount);
        return virtualAccount;
    }

    /**
     * Creates without flushing; initialBalance, the only caller, later saves the account through
     * auditDao.
     */
    private VirtualMoneyAccount createVirtualAccountWithBalance(Customer customer, ApiUser merchantAccount, BigDecimal initialBalance) {
        VirtualMoneyAccount virtualAccount = creteVirtualAccountNoFlush(customer, merchantAccount);
        virtualAccount.setBalance(initialBalance);
        return virtualAccount;
    }

    /**
     * Flushes after creation so the new account is written before callers lock or update it.
     */
    private VirtualMoneyAccount creteVirtualAccount(Customer customer, ApiUser merchant) {
        VirtualMoneyAccount virtualAccount = creteVirtualAccountNoFlush(customer, merchant);
        customerDao.flush();
        return virtualAccount;
    }

    /**
     * Links the account to the customer in memory and saves both the new account and the updated
     * customer through customerDao.
     */
    private VirtualMoneyAccount creteVirtualAccountNoFlush(Customer customer, ApiUser merchant) {
        VirtualMoneyAccount virtualAccount = new VirtualMoneyAccount(customer, merchant);
        customer.addVirtualMoneyAccount(virtualAccount);
        customerDao.save(virtualAccount);
        customerDao.update(customer);
        return virtualAccount;
    }

    /**
     * Used by resetBalance when a non-zero target is set for a customer without an account.
     */
    private VirtualMoneyAccount creteLockedVirtualAccount(Customer customer, ApiUser merchantAccount) {
        VirtualMoneyAccount virtualAccount = creteVirtualAccount(customer, merchantAccount);
        customerDao.lock(virtualAccount);
        return virtualAccount;
    }

    /**
     * Returns null rather than failing when no account exists, so the event built from it can hold
     * a null virtual balance.
     */
    private BigDecimal getVirtualBalance(Customer customer, ApiUser merchant) {
        VirtualMoneyAccount virtualMoneyAccount = customer.getVirtualAccountFor(merchant);
        return virtualMoneyAccount != null ? virtualMoneyAccount.getBalance() : null;
    }
}
