/*
 * Runs the cash desk side of the payment system: opening and closing desks, moving money between
 * customers' personal or virtual accounts and a desk, refunding charges, money-box deposits and
 * withdrawals, periodic closures, and lookups for operators, desks, receipts and charges. Each
 * money-moving method follows the same order: check the amount, fetch the desk through the DAO's
 * write-locked lookup, check the desk's state and that the caller is its current operator, resolve
 * the operator by guid and require it enabled and assigned to that desk, then delegate to the
 * account or audit services. The desk's balance and its list of unclosed events are the shared
 * state. Deposits, withdrawals and money-box moves change the balance, events are recorded as
 * unclosed, and a closure snapshots and clears them. The assigned-desk lookups also create an
 * unknown operator or re-enable a disabled one.
 */
package com.bridalio.vault.service.cashdesk;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.CashDeskDao;
import com.bridalio.vault.dao.DebtDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.CashDeskOperatorState;
import com.bridalio.vault.domain.cashdesk.CashDeskType;
import com.bridalio.vault.domain.cashdesk.Charge;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskRefundEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.domain.cashdesk.audit.MoneyBoxDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.MoneyBoxWithdrawalEvent;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.TransactionProcessingException;
import com.bridalio.vault.service.AuditService;
import com.bridalio.vault.service.CustomerService;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.service.paymentsystem.TransactionProcessingService;
import com.bridalio.vault.service.paymentsystem.VirtualAccountManagementService;
import com.bridalio.vault.service.transaction.InsufficientBalanceException;
import com.bridalio.vault.service.transaction.RefundUtil;
import com.bridalio.vault.service.transaction.TransactionInfo;
import com.bridalio.vault.service.transaction.TransactionInfo.TransactionStatus;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.util.RoundingUtil;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;
import com.bridalio.vault.voucher.VoucherService;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.collect.Iterables.isEmpty;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.bridalio.vault.domain.cashdesk.CashDeskOperatorState.ENABLED;
import static com.bridalio.vault.domain.cashdesk.CashDeskState.CLOSED;
import static com.bridalio.vault.domain.cashdesk.CashDeskState.DISABLED;
import static com.bridalio.vault.domain.cashdesk.CashDeskState.OPEN;
import static com.bridalio.vault.domain.cashdesk.CashDeskState.REMOVED;
import static com.bridalio.vault.exception.ErrorMessageKey.AMOUNT_NOT_MULTIPLE_OF_SMALLEST_WITHDRAWABLE;
import static com.bridalio.vault.exception.ErrorMessageKey.AMOUNT_TOO_LOW;
import static com.bridalio.vault.exception.ErrorMessageKey.INSUFFICIENT_ACCOUNT_BALANCE;
import static com.bridalio.vault.exception.ErrorMessageKey.INSUFFICIENT_CASH_DESK_BALANCE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CASH_DESK_OPERATOR_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CASH_DESK_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_CASH_DESK_TYPE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_MERCHANT_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_OPERATOR_ID;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.REFUND_NOT_ALLOWED;
import static com.bridalio.vault.exception.ErrorMessageKey.UNAUTHORIZED_CASH_DESK_ACCESS;
import static com.bridalio.vault.util.DateUtil.nowUtc;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.ALLOW_NEGATIVE_CASH_DESK_BALANCE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.SMALLEST_WITHDRAWABLE_AMOUNT;
import static java.util.UUID.randomUUID;

@Service
@Transactional
public class DefaultCashDeskService implements CashDeskService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCashDeskService.class);

    /**
     * Keeps only OPEN or CLOSED desks, so DISABLED and REMOVED desks are dropped from the list
     * returned by getAssignedCashDesks(String).
     */
    private static final Predicate<CashDesk> ACTIVE_CASH_DESKS = new Predicate<CashDesk>() {
        @Override
        public boolean apply(CashDesk input) {
            return input.getState() == OPEN || input.getState() == CLOSED;
        }
    };

    @Autowired
    private CustomerService customerService;
    @Autowired
    private TransactionProcessingService transactionProcessingService;
    @Autowired
    private VirtualAccountManagementService virtualAccountManagementService;
    @Autowired
    private RefundUtil refundUtil;
    @Autowired
    private RoundingUtil roundingUtil;
    @Autowired
    private CashDeskDao cashDeskDao;
    @Autowired
    private DebtDao debtDao;
    @Autowired
    private AuditService auditService;
    /**
     * Supplies the ALLOW_NEGATIVE_CASH_DESK_BALANCE flag and the SMALLEST_WITHDRAWABLE_AMOUNT step
     * used by personal-account withdrawals.
     */
    @Autowired
    private ConfigurationService configuration;
    @Autowired
    private PersonalDepositAndWithdrawalService depositAndWithdrawalService;
    @Autowired
    private VoucherService voucherService;
    /**
     * Used only by createOperator to find the user behind a guid that has no operator record yet;
     * it can also be set through setUserManagement.
     */
    @Autowired
    private UserManagement userManagement;

    /**
     * Moves a desk into the open state for one operator; the later operations compare their caller
     * against cashDesk.getCurrentOperator().
     */
    @Override
    public void openCashDesk(long cashDeskId, String operatorGuid) {
        LOGGER.debug("Attempting to open cashDesk id [{}] for operator guid [{}]", cashDeskId, operatorGuid);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);

        // Three separate checks so OPEN, DISABLED and REMOVED each fail with their own message
        // under the same INVALID_CASH_DESK_STATE key.
        Validate.isTrue(cashDesk.getState() != OPEN, ErrorMessageKey.INVALID_CASH_DESK_STATE,
                "cash desk is in wrong state. Expected other than [%s]", OPEN);
        Validate.isTrue(cashDesk.getState() != DISABLED, ErrorMessageKey.INVALID_CASH_DESK_STATE,
                "cash desk is in wrong state. Expected other than [%s]", DISABLED);
        Validate.isTrue(cashDesk.getState() != REMOVED, ErrorMessageKey.INVALID_CASH_DESK_STATE,
                "cash desk was removed", REMOVED);
        // Desk checks all run before the operator is looked up, so a bad desk id or state is
        // reported even when the operator guid is also wrong.
        validateCashDeskIsOperable(cashDesk);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        // The operator must be enabled and have this desk among its assigned desks; being a known
        // operator alone is not enough.
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        cashDesk.openFor(operator);

        cashDeskDao.update(cashDesk);

        LOGGER.info("Cash desk [id:{}, name:{}] has been opened by operator [id:{}, guid:{}]",
                cashDeskId, cashDesk.getName(), operator.getId(), operator.getExternalId());
    }

    /**
     * Closing needs an OPEN desk, and only the operator currently manning it may close it.
     */
    @Override
    public void closeCashDesk(long cashDeskId, String operatorGuid) {
        LOGGER.debug("Attempting to close cashDesk id [{}] for operator guid [{}]", cashDeskId, operatorGuid);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);

        validateOpenCashDesk(cashDesk);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);
        // Compares internal operator ids, whereas the money operations compare external ids
        // through validateCurrentCashDeskOperator.
        Validate.isTrue(cashDesk.getCurrentOperator().getId().equals(operator.getId()),
                INVALID_STATE, "Only operator which opened cash desk can close it again");

        cashDesk.close();

        cashDeskDao.update(cashDesk);

        LOGGER.info("Cash desk [id:{}, name:{}] has been closed by operator [id:{}, externalId:{}]",
                cashDeskId, cashDesk.getName(), operator.getId(), operator.getExternalId());
    }

    /**
     * Cash handed in at the desk is credited to the customer's personal account, and the desk's
     * cash balance grows by the same amount.
     */
    @Override
    public CashDeskDepositEvent depositMoneyIntoCustomerPersonalAccount(long cashDeskId, String customerGuid,
                                                                        BigDecimal amount, String operatorGuid,
                                                                        Metadata metadata) {
        LOGGER.debug("Attempting to deposit [{}] for customer guid [{}] on cashDesk id [{}] by operator guid [{}]," +
                " metadata:[{}]", amount, customerGuid, cashDeskId, operatorGuid, metadata);

        // The amount is checked before the desk is fetched, so a null, zero or negative amount
        // fails without touching the desk.
        validateAmount(amount);
        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        // Only GENERAL desks accept personal-account deposits; any other CashDeskType fails with
        // INVALID_CASH_DESK_TYPE.
        validateInternalCashDesk(cashDesk);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        Customer customer = customerService.findByGuid(customerGuid);
        // The account deposit and its receipt event come first; the desk balance is raised only
        // after cashDeskDeposit returns, so an exception from it leaves the in-memory desk balance
        // unchanged.
        CashDeskDepositEvent event = depositAndWithdrawalService.cashDeskDeposit(customer, amount, null,
                cashDesk, operator, metadata);
        // Keeps the desk's cash in step with the deposit: a desk at 100 receiving 25 ends at 125
        // and is persisted by the next update.
        cashDesk.increaseBalance(amount);
        cashDeskDao.update(cashDesk);

        LOGGER.info("Deposited amount [{}] for customer guid [{}] on cash desk [id:{}, name:{}] by operator guid [{}]," +
                " metadata:[{}]. New cashDesk balance is [{}]", amount, customerGuid, cashDeskId, cashDesk.getName(),
                operator.getExternalId(), metadata, cashDesk.getBalance());

        return event;
    }

    /**
     * Credits the customer's virtual account for one merchant; this method itself neither changes
     * the desk balance nor calls cashDeskDao.update, and the desk is only passed on to
     * increaseBalance.
     */
    @Override
    public BalanceIncreaseEvent depositMoneyIntoCustomerVirtualAccount(long cashDeskId, String customerGuid,
                                                                       Long merchantId, BigDecimal amount,
                                                                       String operatorGuid, Metadata metadata) {
        LOGGER.debug("Attempting to deposit [{}] for customer guid [{}] on virtual account of merchant ID [{}] on " +
                "cashDesk id [{}] by operator guid [{}]", amount, customerGuid, merchantId, cashDeskId, operatorGuid);

        // No validateAmount call precedes this lookup, so any amount checks rest with
        // virtualAccountManagementService.
        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateCashDeskIsOperable(cashDesk);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        BalanceIncreaseEvent balanceIncreaseEvent = virtualAccountManagementService.increaseBalance(customerGuid,
                merchantId, amount, null, operator, cashDesk, metadata);

        LOGGER.info("Deposited amount [{}] for customer guid [{}] on virtual account of merchant ID [{}] " +
                " on cash desk [id:{}, name:{}] by operator guid [{}]", amount, customerGuid, merchantId,
                cashDeskId, cashDesk.getName(), operator.getExternalId());
        return balanceIncreaseEvent;
    }

    /**
     * Debits the customer's virtual account for one merchant; like the virtual deposit, this
     * method leaves the desk balance to the service it calls.
     */
    @Override
    public BalanceDecreaseEvent withdrawMoneyFromCustomerVirtualAccount(long cashDeskId, String customerGuid,
                                                                        Long merchantId, BigDecimal amount,
                                                                        String operatorGuid, Metadata metadata) {
        LOGGER.debug("Attempting to withdraw [{}] for customer guid [{}] on virtual account of merchant ID [{}] on " +
                "cashDesk id [{}] by operator guid [{}]", amount, customerGuid, merchantId, cashDeskId, operatorGuid);
        validateAmount(amount);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateCashDeskIsOperable(cashDesk);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);


        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);


        // The null argument sits in the same position as in the deposit variant; operator, desk
        // and metadata are passed through unchanged.
        BalanceDecreaseEvent balanceDecreaseEvent = virtualAccountManagementService.decreaseBalance(customerGuid,
                merchantId, amount, null, operator, cashDesk, metadata);

        LOGGER.info("Deposited amount [{}] for customer guid [{}] on virtual account of merchant ID [{}] " +
                " on cash desk [id:{}, name:{}] by operator guid [{}]", amount, customerGuid, merchantId,
                cashDeskId, cashDesk.getName(), operator.getExternalId());

        return balanceDecreaseEvent;

    }

    /**
     * Pays out cash from the customer's personal account; both the account and the desk balance go
     * down by the possibly rounded amount.
     */
    @Override
    public CashDeskWithdrawalEvent withdrawMoneyFromCustomerAccount(long cashDeskId, String customerGuid,
                                                                    BigDecimal amount, String operatorGuid,
                                                                    Metadata metadata) {
        LOGGER.debug("Attempting to withdraw [{}] for customer guid [{}] on cashDesk id [{}]" +
                " by operator externalId [{}], metadata:[{}]", amount, customerGuid, cashDeskId, operatorGuid, metadata);

        validateAmount(amount);
        // With a smallest withdrawable amount of 5, an amount of 25 passes and 27 fails because
        // its remainder is 2.
        ensureAmountIsMultipleOfSmallestWithdrawable(amount);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        Customer customer = customerService.findByGuid(customerGuid);
        // The personal balance is read up front: it decides whether rounding applies and is the
        // "Available" figure if the account later proves short.
        BigDecimal balance = depositAndWithdrawalService.getPersonalAccountBalance(customer, metadata);

        // When negative desk balances are allowed the desk check is skipped completely; otherwise
        // the unrounded amount must be covered by the desk's cash.
        if (!configuration.getProperty(ALLOW_NEGATIVE_CASH_DESK_BALANCE)
                && !cashDesk.hasSufficientBalanceForWithdrawal(amount)) {
            throw new TransactionProcessingException("FAILED withdrawal for customer guid [%s] on cash desk" +
                    " [id:%d, name:%s] by operator guid [%s] due to insufficient balance on cashDesk." +
                    " Requested [%f]. Available [%f].", INSUFFICIENT_CASH_DESK_BALANCE, customerGuid,
                    cashDeskId, cashDesk.getName(), operator.getExternalId(), amount, cashDesk.getBalance());
        }

        BigDecimal roundedValue;
        BigDecimal roundingDifference;
        // compareTo ignores scale, so 10.0 and 10.00 count as equal; rounding only applies when
        // the withdrawal empties the whole account.
        if (amount.compareTo(balance) == 0) {
            // withdrawing the whole account balance: the amount gets rounded
            RoundingUtil.RoundingResult roundingResult = roundingUtil.round(amount);
            roundedValue = roundingResult.roundedValue;
            roundingDifference = roundingResult.roundingDifference;
        } else {
            // A partial withdrawal, for example 10 from a balance of 12.37, is paid exactly as
            // requested, with a zero rounding difference.
            roundedValue = amount;
            roundingDifference = BigDecimal.ZERO;
        }

        CashDeskWithdrawalEvent event;
        try {
            // The rounding difference is passed along so the account service can account for the
            // gap between the rounded payout and the balance.
            event = depositAndWithdrawalService.cashDeskWithdraw(customer, roundedValue, null, cashDesk,
                    operator, roundingDifference, metadata);
        } catch (InsufficientBalanceException e) {
            // An InsufficientBalanceException from the account becomes a
            // TransactionProcessingException keyed INSUFFICIENT_ACCOUNT_BALANCE, reporting the
            // requested amount against the balance read earlier.
            throw new TransactionProcessingException("FAILED withdrawal for customer guid [%s] on cash desk" +
                    " [id:%d, name:%s] by operator guid [%s] due to insufficient balance on moneyAccount." +
                    " Requested [%f]. Available [%f].", INSUFFICIENT_ACCOUNT_BALANCE, customerGuid,
                    cashDeskId, cashDesk.getName(), operator.getExternalId(), amount, balance);
        }

        // The desk gives out the rounded value, not the requested amount, so the desk's cash
        // matches what was actually paid.
        cashDesk.decreaseBalance(roundedValue);
        cashDeskDao.update(cashDesk);

        // The logged account balance is computed here as balance minus the rounded value, not
        // re-read from the account.
        LOGGER.info("Withdrawn amount [{}] for customer guid [{}] on cash desk [id:{}, name:{}]" +
                        " by operator guid [{}]. New moneyAccount balance is [{}], cashDesk balance is [{}]",
                amount, customerGuid, cashDeskId, cashDesk.getName(), operator.getExternalId(),
                balance.subtract(roundedValue), cashDesk.getBalance());

        return event;
    }

    /**
     * Refunds all or part of an earlier charge through the payment system and records a refund
     * event on the desk; this method does not change the desk's balance.
     */
    @Override
    public CashDeskRefundEvent refundCharge(long cashDeskId, String customerGuid, long chargeId, BigDecimal amount,
                                            String operatorGuid, String reason, Metadata metadata) {
        LOGGER.debug("Attempting to refund charge [{}] for amount [{}] for customer guid [{}] on cashDesk id [{}]" +
                " by operator guid [{}], metadata:[{}]", chargeId, amount, customerGuid, cashDeskId, operatorGuid,
                metadata);

        validateAmount(amount);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        // chargeId is looked up as a concluded transaction; a missing one fails with
        // INVALID_CHARGE_ID before its customer is read.
        ConcludedTransaction concludedTransaction = auditService.getConcludedTransaction(chargeId);
        Validate.notNull(concludedTransaction, ErrorMessageKey.INVALID_CHARGE_ID, "invalid chargeId [%d]", chargeId);
        // The charge must belong to the customer named by the caller, compared by customer guid.
        Validate.isTrue(concludedTransaction.getCustomer().getGuid().equals(customerGuid),
                ErrorMessageKey.INVALID_CUSTOMER_ID, "Invalid customer guid [%s] for charge", customerGuid);

        // The refund targets the charge's merchant account and transaction id, with a new random
        // UUID generated for each call as the refund's own reference.
        TransactionInfo transactionInfo = transactionProcessingService.refund(
                concludedTransaction.getMerchantAccount().getId(),
                concludedTransaction.getTransactionId(), randomUUID().toString(),
                amount, reason, metadata);

        if (transactionInfo.getStatus() == TransactionStatus.SUCCESS) {
            // The refund event links the desk, operator, original charge and the stored refund
            // event loaded by the id the payment system returned.
            CashDeskRefundEvent event = CashDeskRefundEvent.of(cashDesk, operator, concludedTransaction,
                    auditService.loadTransactionRefundEvent(transactionInfo.getId()), nowUtc(), reason);

            // Saved as an unclosed desk event, so the next closure of this desk takes it in.
            auditService.saveUnclosedCashDeskEvent(event, metadata);

            LOGGER.info("Refunded charge [{}] for amount [{}] for customer guid [{}] on cashDesk [id:{}, name:{}]" +
                            " by operator guid [{}], metadata:[{}]", chargeId, amount, customerGuid,
                    cashDeskId, cashDesk.getName(), operator.getExternalId(), metadata);

            return event;
        } else {
            // A non-SUCCESS status becomes an exception carrying the payment system's own error
            // message under REFUND_NOT_ALLOWED.
            throw new TransactionProcessingException(transactionInfo.getErrorMessage(), REFUND_NOT_ALLOWED);
        }
    }

    /**
     * Adds cash to the desk's money box with a stated purpose; no customer account is involved.
     */
    @Override
    public void depositMoneyIntoCashDesk(long cashDeskId, BigDecimal amount, String purpose, String operatorGuid,
                                         Metadata metadata) {
        LOGGER.debug("Attempting to deposit amount [{}] into cashDesk id [{}] by operator guid [{}]",
                amount, cashDeskId, operatorGuid);

        validateAmount(amount);
        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        // Order: raise the balance, build the event, persist the desk, then store the event as
        // unclosed so the next closure includes it.
        cashDesk.increaseBalance(amount);
        MoneyBoxDepositEvent event = MoneyBoxDepositEvent.of(cashDesk, operator, nowUtc(), amount, purpose);
        cashDeskDao.update(cashDesk);

        auditService.saveUnclosedCashDeskEvent(event, metadata);

        LOGGER.info("Deposit amount [{}] into cashDesk [id:{}, name:{}] by operator [id:{}, guid:{}]." +
                " New balance is [{}]", amount, cashDeskId, cashDesk.getName(), operator.getId(),
                operator.getExternalId(), cashDesk.getBalance());
    }

    /**
     * Takes cash out of the money box; unlike customer withdrawals this check applies whatever
     * ALLOW_NEGATIVE_CASH_DESK_BALANCE says.
     */
    @Override
    public void withdrawMoneyFromCashDesk(long cashDeskId, BigDecimal amount, String purpose, String operatorGuid,
                                          Metadata metadata) {
        LOGGER.debug("Attempting to withdraw amount [{}] from cashDesk id [{}] by operator guid [{}]",
                amount, cashDeskId, operatorGuid);

        validateAmount(amount);
        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);
        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        // Withdrawing exactly the whole balance is allowed: with 100 on the desk, 100 passes and
        // 100.01 fails.
        if (cashDesk.getBalance().compareTo(amount) < 0) {
            throw new TransactionProcessingException("FAILED withdrawal from cash desk" +
                    " [id:%d, name:%s] by operator [id:%d, externalId:%s] due to insufficient" +
                    " balance on cashDesk. Requested [%f]. Available [%f].", INSUFFICIENT_CASH_DESK_BALANCE,
                    cashDeskId, cashDesk.getName(), operator.getId(), operator.getExternalId(),
                    amount, cashDesk.getBalance());
        }

        cashDesk.decreaseBalance(amount);
        MoneyBoxWithdrawalEvent event = MoneyBoxWithdrawalEvent.of(cashDesk, operator, nowUtc(), amount, purpose);
        cashDeskDao.update(cashDesk);

        auditService.saveUnclosedCashDeskEvent(event, metadata);

        LOGGER.info("Withdraw amount [{}] from cashDesk [id:{}, name:{}] by operator [id:{}, guid:{}]." +
                " New balance is [{}]", amount, cashDeskId, cashDesk.getName(), operator.getId(),
                operator.getExternalId(), cashDesk.getBalance());
    }

    /**
     * Closes the current accounting period of an open desk, recording its balance and every event
     * since the last closure.
     */
    @Override
    public CashDeskClosure performCashDeskClosure(long cashDeskId, String operatorGuid) {
        LOGGER.debug("Attempting to perform closure on cashDesk id [{}] by operator guid [{}]",
                cashDeskId, operatorGuid);

        CashDesk cashDesk = getWriteLockedCashDesk(cashDeskId);

        validateOpenCashDesk(cashDesk);
        validateCurrentCashDeskOperator(cashDesk, operatorGuid);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);

        CashDeskClosure previousClosure = cashDeskDao.getPreviousClosureFor(cashDesk);

        // The period starts where the previous closure ended; for a first closure it starts at the
        // earliest unclosed event, or at now when there are none.
        DateTime closureStartInterval = previousClosure != null ?
                previousClosure.getToDate() : firstEventDate(cashDesk.getUnclosedEvents());

        // The closure records the desk's current balance, which is not reset, so the next period
        // starts from that balance.
        CashDeskClosure closure = CashDeskClosure.of(cashDesk, operator, closureStartInterval, nowUtc(),
                cashDesk.getBalance(), new ArrayList<>(cashDesk.getUnclosedEvents()));

        cashDesk.clearUnclosedEvents();

        cashDeskDao.update(cashDesk);
        // The closure is saved after the desk update; its id is read for the log after this save.
        cashDeskDao.save(closure);

        LOGGER.info("Performed closure id [{}] on cashDesk [id:{}, name:{}] by operator [id:{}, guid:{}].",
                closure.getId(), cashDeskId, cashDesk.getName(), operator.getId(), operator.getExternalId());

        return closure;
    }

    /**
     * Returns the caller's OPEN or CLOSED desks, creating the operator record on first use and
     * re-enabling a disabled operator, so this read also writes.
     */
    @Override
    public List<CashDesk> getAssignedCashDesks(String operatorGuid) {
        CashDeskOperator operator = cashDeskDao.getCashDeskOperatorByExternalId(operatorGuid);
        if (operator == null) {
            operator = createOperator(operatorGuid);
        } else if (operator.getState() == CashDeskOperatorState.DISABLED) {
            operator.enable();
            cashDeskDao.update(operator);
        }

        // Filtering happens in memory over the operator's full assigned list.
        return FluentIterable.from(operator.getAssignedCashDesks()).filter(ACTIVE_CASH_DESKS).toList();
    }

    /**
     * Same operator creation and re-enabling as above, then requires the desk to exist and be
     * assigned to this operator; the desk's state is not checked here.
     */
    @Override
    public CashDesk getAssignedCashDesk(long cashDeskId, String operatorGuid) {
        CashDeskOperator operator = cashDeskDao.getCashDeskOperatorByExternalId(operatorGuid);
        if (operator == null) {
            operator = createOperator(operatorGuid);
        } else if (operator.getState() == CashDeskOperatorState.DISABLED) {
            operator.enable();
            cashDeskDao.update(operator);
        }
        CashDesk cashDesk = this.cashDeskDao.getCashDesk(cashDeskId);
        if (cashDesk == null) {
            throw new EntityNotFoundException("invalid cash desk", ErrorMessageKey.INVALID_CASH_DESK_ID);
        }

        // Relies on CashDesk equality through List.contains, whereas
        // validateCashDeskOperatorAssignment matches desks by id.
        Validate.isTrue(operator.getAssignedCashDesks().contains(cashDesk),
                INVALID_CASH_DESK_OPERATOR_STATE,
                "Operator not allowed to manipulate this cash desk");

        return cashDesk;
    }

    /**
     * Paged and filtered variant: the DAO applies the filter, and ACTIVE_CASH_DESKS is not applied
     * here.
     */
    @Override
    public FilterResult<CashDesk> getAssignedCashDesks(String operatorGuid, BaseFilter filter) {
        CashDeskOperator operator = cashDeskDao.getCashDeskOperatorByExternalId(operatorGuid);
        if (operator == null) {
            operator = createOperator(operatorGuid);
        } else if (operator.getState() == CashDeskOperatorState.DISABLED) {
            operator.enable();
            cashDeskDao.update(operator);
        }

        return cashDeskDao.getAssignedCashDesks(operator, filter);
    }

    /**
     * Read-only check that a desk is open, operable and manned by this operator; it uses the plain
     * lookup, not the write-locked one.
     */
    @Override
    public CashDesk getOpenCashDesk(long cashDeskId, String operatorGuid) {
        CashDesk cashDesk = cashDeskDao.getCashDesk(cashDeskId);
        Validate.notNull(cashDesk, ErrorMessageKey.INVALID_CASH_DESK_ID, "Invalid cash desk id [%d]", cashDeskId);
        validateOpenCashDesk(cashDesk);
        validateCashDeskIsOperable(cashDesk);

        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);
        validateCashDeskOperatorAssignment(cashDeskId, operator);
        // A desk opened by someone else fails here with CASHDESK_OPENED_BY_ANOTHER_OPERATOR,
        // compared by internal operator id.
        Validate.isTrue(cashDesk.getCurrentOperator().getId().equals(operator.getId()),
                ErrorMessageKey.CASHDESK_OPENED_BY_ANOTHER_OPERATOR,
                "Cash desk '{0}' is manned by another operator.", cashDesk.getName());

        return cashDesk;
    }

    @Override
    public CashDesk getCashDesk(long cashDeskId) {
        // Plain lookup without the write lock; a missing desk fails with INVALID_CASH_DESK_ID.
        CashDesk cashDesk = cashDeskDao.getCashDesk(cashDeskId);
        Validate.notNull(cashDesk, ErrorMessageKey.INVALID_CASH_DESK_ID, "Invalid cash desk id [%d]", cashDeskId);
        return cashDesk;
    }

    @Override
    public CashDeskClosure getClosure(long id) {
        CashDeskClosure closure = cashDeskDao.getCashDeskClosure(id);
        Validate.notNull(closure, ErrorMessageKey.INVALID_CASH_DESK_CLOSURE_ID, "Invalid closure id [%d]", id);
        return closure;
    }

    /**
     * Gets charges for a customer in given merchant's account and given period,
     * each marked whether it can still be refunded and whether it has a debt.
     */
    @Override
    public FilterResult<Charge> getChargesForCurrentPeriod(Customer customer, ApiUser merchant, DateTime from,
                                                           DateTime to, String operation, BaseFilter filter) {
        // The query starts at the later of the minimum refund date and from, so when from lies
        // before the refund window the window's start is used; a null on either side leaves the
        // other.
        FilterResult<ConcludedTransaction> transactions = auditService.getRefundableTransactions(customer.getId(),
                merchant, getNewerDate(refundUtil.minimumRefundDate(), from), to, operation, filter);
        // Transactions with the same id are merged into one charge
        FilterResult<Charge> charges = transactionsToCharges(transactions);

        // For each merged charge, refundability and the debt flag are computed from its date,
        // amounts, debt registration and all write-offs of its transaction.
        for (Charge charge : charges.getResults()) {
            List<DebtWriteOffEvent> allWriteOffs = debtDao.getAllWriteOffs(charge.getTransactionId());
            // Zero is passed for the fourth argument of isRefundPossible on every charge.
            charge.setRefundable(refundUtil.isRefundPossible(charge.getDate(), charge.getAmount(), charge.getAmountAlreadyRefunded(),
                    BigDecimal.ZERO, charge.getDebtRegistration(), allWriteOffs));
            charge.setHasDebt(refundUtil.hasTransactionDebt(charge.getDebtRegistration(), allWriteOffs));
        }

        return charges;
    }

    /**
     * Each receipt getter loads one audit event by id and fails with INVALID_RECEIPT_ID when none
     * is found.
     */
    @Override
    public CashDeskDepositEvent getDepositReceipt(long receiptId) {
        CashDeskDepositEvent event = auditService.getCashDeskDepositEvent(receiptId);
        Validate.notNull(event, ErrorMessageKey.INVALID_RECEIPT_ID, "Invalid receiptId [%d]", receiptId);
        return event;
    }

    @Override
    public CashDeskWithdrawalEvent getWithdrawalReceipt(long receiptId) {
        CashDeskWithdrawalEvent event = auditService.getCashDeskWithdrawalEvent(receiptId);
        Validate.notNull(event, ErrorMessageKey.INVALID_RECEIPT_ID, "Invalid receiptId [%d]", receiptId);
        return event;
    }

    @Override
    public CashDeskRefundEvent getRefundReceipt(long receiptId) {
        CashDeskRefundEvent event = auditService.getCashDeskRefundEvent(receiptId);
        Validate.notNull(event, ErrorMessageKey.INVALID_RECEIPT_ID, "Invalid receiptId [%d]", receiptId);
        return event;
    }

    @Override
    public FilterResult<CashDeskClosure> getClosures(Long cashdeskId, Long operatorId,
                                                     DateTime fromDateTime, DateTime toDateTime, BaseFilter filter) {
        // All criteria go straight to the DAO; no operator or desk validation happens here.
        return cashDeskDao.getCashDeskClosures(cashdeskId, operatorId, fromDateTime, toDateTime, filter);
    }

    /**
     * Unlike the assigned-desk lookups, this needs an existing, enabled operator and never creates
     * or re-enables one.
     */
    @Override
    public List<CashDeskClosure> getOperatorClosures(String operatorGuid, int pageSize, int page) {
        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);

        // pageSize and page are handed to the DAO unchanged.
        return cashDeskDao.getOperatorClosures(operator, pageSize, page);
    }

    @Override
    public Long getOperatorClosureCount(String operatorGuid) {
        CashDeskOperator operator = getOperatorByGuid(operatorGuid);
        validateOperatorState(operator);

        return cashDeskDao.getOperatorClosureCount(operator);
    }

    /**
     * Looks up by internal id; validateCashDeskOperatorAssignment uses it to reload the operator
     * before reading its assigned desks.
     */
    @Override
    public CashDeskOperator getOperator(Long operatorId) {
        CashDeskOperator operator = cashDeskDao.getCashDeskOperator(operatorId);
        Validate.notNull(operator, ErrorMessageKey.INVALID_OPERATOR_ID, "Invalid operatorId [%d]", operatorId);
        return operator;
    }

    @Override
    public List<CashDeskOperator> getOperators() {
        return cashDeskDao.getCashDeskOperators();
    }

    @Override
    public FilterResult<CashDesk> getCashDesks(BaseFilter filter) {
        return cashDeskDao.getActiveCashDesks(filter);
    }

    /**
     * Looks up by external id (the guid) and fails with INVALID_OPERATOR_ID when absent; it never
     * creates an operator.
     */
    @Override
    public CashDeskOperator getOperatorByGuid(String operatorGuid) {
        CashDeskOperator operator = cashDeskDao.getCashDeskOperatorByExternalId(operatorGuid);
        Validate.notNull(operator, ErrorMessageKey.INVALID_OPERATOR_ID, "Invalid operatorGuid [%s]", operatorGuid);
        return operator;
    }

    /**
     * Pure delegation: desk and operator checks for redemption are left to voucherService.
     */
    @Override
    public VoucherRedemptionEvent redeemVoucher(String voucherCode, Long customerId, Long cashDeskId,
                                                String operatorGuid, Metadata metadata) {

        return voucherService.redeemVoucherFromCashdesk(voucherCode, customerId, cashDeskId, operatorGuid, metadata);
    }

    @Override
    public FilterResult<CashDeskEvent> getUnclosedEvents(CashDesk cashDesk, DateTime from, DateTime to,
                                                         List<CashDeskEventType> operationTypes, BaseFilter filter) {
        // Only the desk's id reaches the DAO, which applies the date range, event types and
        // paging.
        return cashDeskDao.getUnclosedEvents(cashDesk.getId(), from, to, operationTypes, filter);
    }

    /**
     * Returns newer date of two dates; a null date is ignored.
     */
    private DateTime getNewerDate(DateTime date1, DateTime date2) {
        if (date1 == null) {
            return date2;
        }
        if (date2 == null) {
            return date1;
        }
        // If both dates are equal, date1 is returned; for two non-null dates the later one wins.
        return date1.compareTo(date2) < 0 ? date2 : date1;
    }

    /**
     * Confirms the desk is among the operator's assigned desks; the parameter is final because the
     * anonymous predicate captures it.
     */
    private void validateCashDeskOperatorAssignment(final long cashDeskId, CashDeskOperator operator) {
        // Reloads the operator by its id and reads the assigned desks from that loaded instance,
        // not from the object passed in.
        List<CashDesk> operatorsCashdesks = getOperator(operator.getId()).getAssignedCashDesks();
        Predicate<CashDesk> equalsGivenCashdesk = new Predicate<CashDesk>() {
            @Override
            public boolean apply(CashDesk input) {
                return input.getId() == cashDeskId;
            }
        };
        Validate.isTrue(FluentIterable.from(operatorsCashdesks).anyMatch(equalsGivenCashdesk),
                UNAUTHORIZED_CASH_DESK_ACCESS,
                "CashDeskOperator with guid [%s] cannot operate cash desk with id [%d].",
                operator.getExternalId(), cashDeskId);
    }

    /**
     * Validates amount to be present and greater than zero
     */
    private void validateAmount(BigDecimal amount) {
        Validate.notNull(amount, "Amount cannot be null");
        // Zero is rejected as well: 0.00 compares equal to ZERO and fails with AMOUNT_TOO_LOW.
        Validate.isTrue(amount.compareTo(BigDecimal.ZERO) > 0, AMOUNT_TOO_LOW,
                "amount [%f] must be greater than 0", amount);
    }

    /**
     * Every money operation and closeCashDesk require exactly the OPEN state.
     */
    private void validateOpenCashDesk(CashDesk cashDesk) {
        Validate.isTrue(cashDesk.getState() == OPEN, INVALID_CASH_DESK_STATE,
                "Invalid cash desk state. Actual [%s], expected [%s].", cashDesk.getState(), OPEN);
    }

    private void validateInternalCashDesk(CashDesk cashDesk) {
        Validate.isTrue(cashDesk.getType() == CashDeskType.GENERAL, INVALID_CASH_DESK_TYPE,
                String.format("Cash desk [%s] cannot be of [%s] type for increase personal balance.",
                        cashDesk.getName(), cashDesk.getType()));
    }

    /**
     * Compares the guid given by the caller with the external id of the desk's current operator;
     * it runs before that guid is resolved to an operator.
     */
    private void validateCurrentCashDeskOperator(CashDesk cashDesk, String operatorExternalId) {
        Validate.isTrue(cashDesk.getCurrentOperator().getExternalId().equals(operatorExternalId),
                INVALID_OPERATOR_ID,
                "Cash desk [id:%d, name:%s] has been opened by operator externalId [%s]." +
                        " Operator externalId [%s] cannot operate it.", cashDesk.getId(), cashDesk.getName(),
                cashDesk.getCurrentOperator().getExternalId(), operatorExternalId);
    }

    /**
     * Delegates to canBeOpened; a false result is reported as INVALID_MERCHANT_STATE.
     */
    private void validateCashDeskIsOperable(CashDesk cashDesk) {
        Validate.isTrue(cashDesk.canBeOpened(), INVALID_MERCHANT_STATE,
                "merchant account for cashdesk is disabled");
    }

    /**
     * Earliest date among the unclosed events; an empty list gives now, so a closure with no
     * events spans roughly an instant.
     */
    private DateTime firstEventDate(List<CashDeskEvent> unclosedEvents) {
        Iterable<DateTime> dates = transform(unclosedEvents, new Function<CashDeskEvent, DateTime>() {
            @Override
            public DateTime apply(CashDeskEvent event) {
                return event.getDate();
            }
        });

        return isEmpty(dates) ? nowUtc() : Ordering.natural().<DateTime>min(dates);
    }

    /**
     * Merges transaction rows that share an id into one Charge each, keeping first-seen order
     * through the LinkedHashMap.
     */
    private FilterResult<Charge> transactionsToCharges(FilterResult<ConcludedTransaction> transactions) {
        Map<Long, Charge> idChargeMap = new LinkedHashMap<>();

        for (ConcludedTransaction transaction : transactions.getResults()) {
            Charge charge = idChargeMap.get(transaction.getId());
            if (charge == null) {
                // Debt is looked up only on the first row of each id, so it is counted once per
                // charge.
                Optional<DebtRegistrationEvent> debtRegistration =
                        debtDao.findDebtRegistration(transaction.getTransactionId());

                // The charge amount is the transaction amount plus any registered debt, for
                // example 50 plus debt 10 gives 60.
                BigDecimal amountToRefund = transaction.getAmount()
                        .add(debtRegistration.map(DebtRegistrationEvent::getAmount).orElse(BigDecimal.ZERO));

                charge = new Charge(transaction.getId(), transaction.getTransactionId(), transaction.getDate(), amountToRefund,
                        transaction.getDescription(), debtRegistration);
                idChargeMap.put(transaction.getId(), charge);
            }
            // Every row, including duplicates, adds its balance-change sum; rows of one id with
            // sums 5 and 3 leave 8 already refunded.
            BigDecimal refundedAmount = auditService.getSumOfBalanceChanges(transaction);
            if (refundedAmount != null) {
                charge.addAlreadyRefundedAmount(refundedAmount);
            }
        }

        // Page data and the total come from the transaction result, so the total counts rows
        // before merging.
        PaginationSupport pagination = new PaginationSupport(transactions);
        return new FilterResult<>(transactions.getTotal(), newArrayList(idChargeMap.values()),
                pagination.getPage(), pagination.getPageSize());
    }

    /**
     * Fetch used by every state-changing operation; a missing desk fails with
     * INVALID_CASH_DESK_ID.
     */
    private CashDesk getWriteLockedCashDesk(long cashDeskId) {
        CashDesk cashDesk = cashDeskDao.getWriteLockedCashDesk(cashDeskId);
        Validate.notNull(cashDesk, ErrorMessageKey.INVALID_CASH_DESK_ID, "Invalid cashDeskId [%d]", cashDeskId);
        return cashDesk;
    }

    private void ensureAmountIsMultipleOfSmallestWithdrawable(BigDecimal amount) {
        BigDecimal smallestWithdrawableAmount = configuration.getProperty(SMALLEST_WITHDRAWABLE_AMOUNT);
        // remainder keeps the amount's sign and scale; only an exact multiple gives a remainder
        // equal to zero.
        Validate.isTrue(amount.remainder(smallestWithdrawableAmount).compareTo(BigDecimal.ZERO) == 0,
                AMOUNT_NOT_MULTIPLE_OF_SMALLEST_WITHDRAWABLE,
                "Amount [%f] must be a multiple of Smallest Withdrawable Amount [%f]",
                amount, smallestWithdrawableAmount);
    }

    /**
     * Builds and saves a new operator from the user with this guid; an unknown user fails with
     * INVALID_OPERATOR_ID.
     */
    private CashDeskOperator createOperator(String operatorGuid) {
        User user = userManagement.getUserById(operatorGuid);
        Validate.isTrue(user != null, INVALID_OPERATOR_ID, "no cash desk operator with id [%s] found", operatorGuid);
        CashDeskOperator operator = CashDeskOperator.of(user.getId(), user.getDisplayName());
        cashDeskDao.save(operator);

        return operator;
    }

    /**
     * Only ENABLED operators may act; the message reports the expected and the actual state.
     */
    private void validateOperatorState(CashDeskOperator operator) {
        Validate.isTrue(operator.getState() == CashDeskOperatorState.ENABLED, INVALID_CASH_DESK_OPERATOR_STATE,
                "Cash desk operator [id:%d, guid:%s] is in wrong state. Expected [%s], actual [%s]",
                operator.getId(), operator.getExternalId(), ENABLED, operator.getState());
    }

    /**
     * Lets the userManagement dependency be replaced after construction, besides field injection.
     */
    public void setUserManagement(UserManagement userManagement) {
        this.userManagement = userManagement;
    }
}
