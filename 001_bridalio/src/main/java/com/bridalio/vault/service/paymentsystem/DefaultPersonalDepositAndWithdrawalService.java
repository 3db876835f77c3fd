/*
 * Moves money into and out of a customer's personal money account, and records an audit event for
 * each change. Most deposit methods follow one path: validate the input, get the locked personal
 * account, check the deposit limit, deposit through personalAccountService with a channel and
 * reference, flush auditDao, settle debts, then build an event that holds the balance read
 * afterwards and save it. The cash-desk withdrawal follows the same path but skips debt
 * settlement. The initial-import methods, debt annulment and balance clearing write audit rows
 * directly, using the inherited personalAccountService, auditService and customerDao together with
 * the injected auditDao.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.AuditDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.DebtAnnulEvent;
import com.bridalio.vault.domain.audit.InitialImportDebtEvent;
import com.bridalio.vault.domain.audit.InitialImportDepositEvent;
import com.bridalio.vault.domain.balancemanagement.PersonalBalanceClearEvent;
import com.bridalio.vault.domain.balancemanagement.VirtualBalanceClearEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.domain.spm.RechargingSession;
import com.bridalio.vault.domain.spm.audit.SpmDepositEvent;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.TransactionProcessingException;
import com.bridalio.vault.paymentgateway.PaymentGateway;
import com.bridalio.vault.paymentgateway.PaymentGatewayDepositEvent;
import com.bridalio.vault.service.transaction.InsufficientBalanceException;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.transaction.TransactionWithTimeout;
import com.bridalio.vault.voucher.Voucher;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@TransactionWithTimeout
public class DefaultPersonalDepositAndWithdrawalService extends BaseCustomerBalanceChangeService implements PersonalDepositAndWithdrawalService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPersonalDepositAndWithdrawalService.class);

    /**
     * Used for flushing, locking, saving and updating entities and events directly, unlike the
     * inherited auditService, which stores events together with their metadata.
     */
    private final AuditDao auditDao;
    /**
     * Only initialImportDebt uses this, to turn an imported negative balance into a debt.
     */
    private final DebtRegistrationService debtRegistrationService;

    @Autowired
    public DefaultPersonalDepositAndWithdrawalService(AuditDao auditDao,
                                                      DebtRegistrationService debtRegistrationService) {
        this.auditDao = auditDao;
        this.debtRegistrationService = debtRegistrationService;
    }

    /**
     * Creates a cash-desk withdrawal and returns an event that is saved through the unclosed
     * cash-desk path.
     */
    @Override
    public CashDeskWithdrawalEvent cashDeskWithdraw(Customer customer, BigDecimal amount, String description, CashDesk cashDesk,
                                                    CashDeskOperator operator, BigDecimal roundingDifference, Metadata metadata) {
        // This validation checks for nulls and a positive amount but does not require the customer
        // to be ENABLED, unlike the deposit validations.
        validateWithdrawCashDeskOperation(customer, amount, cashDesk, operator);
        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
        try {
            // The channel is CASHDESK and no external reference is passed, so the withdrawal is
            // identified only by its description and metadata.
            personalAccountService.withdraw(personalAccount, amount, Channel.CASHDESK, null, description, metadata);
        } catch (InsufficientBalanceException e) {
            // An insufficient balance becomes a TransactionProcessingException keyed
            // INSUFFICIENT_ACCOUNT_BALANCE. The message carries the customer guid, the desk name,
            // the operator's external id and the requested amount.
            throw new TransactionProcessingException("FAILED withdrawal for customerGuid [%s] on cash desk [%s] by operator guid [%s] due to insufficient balance on personal money account. Requested [%f].",
                    ErrorMessageKey.INSUFFICIENT_ACCOUNT_BALANCE, customer.getGuid(), cashDesk.getName(), operator.getExternalId(), amount);
        }

        // Flushes pending writes before the balance is read for the event, so the event is built
        // after the withdrawal has been written.
        auditDao.flush();

        CashDeskWithdrawalEvent event = CashDeskWithdrawalEvent.of(cashDesk, operator, DateUtil.nowUtc(), amount,
                getPersonalAccountBalance(customer, metadata), roundingDifference, customer);

        auditService.saveUnclosedCashDeskEvent(event, metadata);

        return event;
    }

    /**
     * Deposits cash at a desk, settles debts, and saves an unclosed cash-desk event that holds the
     * resulting balance.
     */
    @Override
    public CashDeskDepositEvent cashDeskDeposit(Customer customer, BigDecimal amount, String description, CashDesk cashDesk,
                                                CashDeskOperator operator, Metadata metadata) {
        validateCashDeskOperation(customer, amount, cashDesk, operator);

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);

        // The limit is checked after the account is locked but before any money moves, so a
        // rejected deposit leaves the balance untouched.
        if (depositWillExceedMaximumLimit(customer, amount)) {
            throw new TransactionProcessingException("FAILED deposit of [%f] for customerGuid [%s] through cashdesk. Deposit exceeds configured limit",
                    ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, amount, customer.getGuid());
        }

        personalAccountService.deposit(personalAccount, amount, Channel.CASHDESK, null, description, metadata);

        auditDao.flush();

        // Debts are settled only after the deposit is flushed. The balance read next for the event
        // is therefore taken after settlement, not straight after the deposit.
        settleDebts(customer, metadata);

        CashDeskDepositEvent event = CashDeskDepositEvent.of(cashDesk, operator, DateUtil.nowUtc(), amount,
                getPersonalAccountBalance(customer, metadata), customer);

        auditService.saveUnclosedCashDeskEvent(event, metadata);

        return event;
    }

    /**
     * Credits money that arrives through a payment gateway. The gateway transactionId is the
     * external reference on the deposit, and depositId goes only into the event.
     */
    @Override
    public PaymentGatewayDepositEvent paymentGatewayDeposit(Customer customer, BigDecimal amount, String description, ApiUser merchant,
                                                            String depositId, String transactionId, PaymentGateway paymentGateway, Metadata metadata) {
        validateCustomerAndAmount(customer, amount);

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);

        if (depositWillExceedMaximumLimit(customer, amount)) {
            throw new TransactionProcessingException("FAILED deposit of [%f] for customerGuid [%s] through payment gateway. Deposit exceeds configured limit",
                    ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, amount, customer.getGuid());
        }

        personalAccountService.deposit(personalAccount, amount, Channel.PAYMENT_GATEWAY, transactionId, description, metadata);

        auditDao.flush();

        settleDebts(customer, metadata);

        PaymentGatewayDepositEvent event = PaymentGatewayDepositEvent.of(customer, merchant, amount,
                getPersonalAccountBalance(customer, metadata), depositId, paymentGateway, transactionId, description, DateUtil.nowUtc());

        // Unlike the cash-desk methods, the event is saved with the plain save call rather than
        // the unclosed cash-desk save.
        auditService.save(event, metadata);

        return event;
    }

    /**
     * Redeems a voucher at a cash desk. This needs a voucher, a desk and an operator, as well as
     * an ENABLED customer and a positive amount.
     */
    @Override
    public VoucherRedemptionEvent voucherCashDeskDeposit(Customer customer, BigDecimal amount, String description, Voucher voucher, CashDesk cashDesk,
                                                         CashDeskOperator operator, Metadata metadata) {
        validateVoucherDeposit(customer, amount, voucher, cashDesk, operator);

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);

        if (depositWillExceedMaximumLimit(customer, amount)) {
            throw new TransactionProcessingException("FAILED deposit of [%f] for customerGuid [%s] through voucher. Deposit exceeds configured limit",
                    ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, amount, customer.getGuid());
        }

        // The voucher id, turned into a string, is the external reference for the VOUCHER channel.
        personalAccountService.deposit(personalAccount, amount, Channel.VOUCHER, String.valueOf(voucher.getId()), description, metadata);

        auditDao.flush();

        settleDebts(customer, metadata);

        VoucherRedemptionEvent event = VoucherRedemptionEvent.of(voucher, amount, getPersonalAccountBalance(customer, metadata),
                DateUtil.nowUtc(), customer, operator, cashDesk);

        auditService.save(event, metadata);

        return event;
    }

    /**
     * Self-service version of the voucher deposit: it needs no desk or operator, so the event is
     * built without them.
     */
    @Override
    public VoucherRedemptionEvent voucherSelfServiceDeposit(Customer customer, BigDecimal amount, String description, Voucher voucher, Metadata metadata) {
        validateSelfServiceVoucherDeposit(customer, amount, voucher);

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);

        if (depositWillExceedMaximumLimit(customer, amount)) {
            throw new TransactionProcessingException("FAILED self service deposit of [%f] for customerGuid [%s] through voucher. Deposit exceeds configured limit",
                    ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, amount, customer.getGuid());
        }

        personalAccountService.deposit(personalAccount, amount, Channel.VOUCHER, String.valueOf(voucher.getId()), description, metadata);

        auditDao.flush();

        settleDebts(customer, metadata);

        VoucherRedemptionEvent event = VoucherRedemptionEvent.of(voucher, amount, getPersonalAccountBalance(customer, metadata),
                DateUtil.nowUtc(), customer);

        auditService.save(event, metadata);

        return event;
    }

    /**
     * Deposits money from a payment machine recharging session and returns the saved event.
     */
    @Override
    public SpmDepositEvent spmDeposit(Customer customer, BigDecimal amount, String description, RechargingSession rechargingSession) {
        validateSpmDeposit(customer, amount, rechargingSession);

        // Metadata is built from the recharging session id rather than passed in, so the deposit,
        // the debt settlement and the event all share it.
        Metadata metadata = Metadata.ypsSpmRechargingMetadata(rechargingSession.getId());

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
        // Unlike the cash-desk, gateway and voucher paths, no maximum-limit check comes before
        // this deposit.
        personalAccountService.deposit(personalAccount, amount, Channel.PAYMENT_MACHINE, String.valueOf(rechargingSession.getId()), description, metadata);
        auditDao.flush();

        settleDebts(customer, metadata);

        SpmDepositEvent event = SpmDepositEvent.of(DateUtil.nowUtc(), rechargingSession, amount, getPersonalAccountBalance(customer, metadata));

        auditService.save(event, metadata);

        return event;
    }

    /**
     * Same steps as spmDeposit up to debt settlement, but no event is built or saved and nothing
     * is returned.
     */
    @Override
    public void offlineSpmDeposit(Customer customer, BigDecimal amount, String description, RechargingSession rechargingSession) {
        validateSpmDeposit(customer, amount, rechargingSession);

        Metadata metadata = Metadata.ypsSpmRechargingMetadata(rechargingSession.getId());

        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
        personalAccountService.deposit(personalAccount, amount, Channel.PAYMENT_MACHINE, String.valueOf(rechargingSession.getId()), description, metadata);
        auditDao.flush();

        settleDebts(customer, metadata);
    }

    /**
     * Makes the inherited limit check public so callers can test a deposit before they try it.
     */
    @Override
    public boolean depositWillExceedMaximumLimit(Customer customer, BigDecimal amount) {
        return super.depositWillExceedMaximumLimit(customer, amount);
    }

    /**
     * Loads an imported positive starting balance into the personal account and records an
     * InitialImportDepositEvent.
     */
    @Override
    public InitialImportDepositEvent initialImportDeposit(Customer customer,
                                                          BigDecimal initialBalance,
                                                          Metadata metadata) {
        Validate.notNull(customer, "customer cannot be null");
        Validate.notNull(initialBalance, "amount cannot be null");
        // BigDecimal.compareTo ignores scale, so both 0 and 0.00 fail here and 0.01 passes. The
        // customer state is not checked.
        Validate.isTrue(initialBalance.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW, "amount must be > 0");
        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
        if (depositWillExceedMaximumLimit(customer, initialBalance)) {
            throw new TransactionProcessingException("FAILED deposit of [%f] for customerGuid [%s] through cashdesk. Deposit exceeds configured limit",
                    ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, initialBalance, customer.getGuid());
        }
        // Uses the IMPORT channel with the fixed reference "0", and debts are not settled
        // afterwards.
        personalAccountService.deposit(personalAccount, initialBalance, Channel.IMPORT, "0", "initial import", metadata);
        auditDao.flush();
        InitialImportDepositEvent initialImportDepositEvent = InitialImportDepositEvent.of(customer, initialBalance,
                "initial import", DateUtil.nowUtc());
        auditService.save(initialImportDepositEvent, metadata);

        return initialImportDepositEvent;
    }

    /**
     * Records an imported negative balance as an audit event and then registers it as a debt. The
     * personal account is not touched.
     */
    @Override
    public InitialImportDebtEvent initialImportDebt(Customer customer,
                                                    BigDecimal initialBalance,
                                                    ApiUser merchantAccount,
                                                    Metadata metadata) {
        Validate.notNull(customer, "customer cannot be null");
        Validate.notNull(initialBalance, "amount cannot be null");
        // Only strictly negative amounts are accepted: -25.00 passes, while 0 and any positive
        // value are rejected.
        Validate.isTrue(initialBalance.compareTo(BigDecimal.ZERO) < 0, ErrorMessageKey.AMOUNT_TOO_LOW, "amount must be < 0");

        InitialImportDebtEvent initialImportDebtEvent = InitialImportDebtEvent.of(customer, initialBalance,
                "initial-import-" + UUID.randomUUID().toString(), merchantAccount, "initial import", DateUtil.nowUtc());
        auditService.save(initialImportDebtEvent, metadata);

        // The event is saved and flushed first, because it is passed into registerDebt on the next
        // step.
        auditDao.flush();

        // abs() turns the imported negative value into a positive debt amount: -25.00 is
        // registered as 25.00.
        debtRegistrationService.registerDebt(customer, initialBalance.abs(), initialImportDebtEvent, metadata);

        return initialImportDebtEvent;
    }

    /**
     * Deletes every debt of the customer and records a DebtAnnulEvent for each, then empties the
     * customer's debt list and updates the customer.
     */
    @Override
    public void annulDebts(Customer customer, Metadata metadata) {
        LOGGER.debug("Attempting to delete all customer's (customer ID: '{}') open transactions.", customer.getId());

        List<Debt> debts = customer.getDebts();
        BigDecimal totalDebt = BigDecimal.ZERO;
        for (Debt debt : debts) {
            // Each debt is locked before its event is built and before it is deleted.
            auditDao.lock(debt);
            DebtAnnulEvent annulEvent = DebtAnnulEvent.of(debt, getPersonalAccountBalance(customer, metadata),
                    findVirtualBalance(customer, debt.getTransaction().getMerchantAccount()).orElse(null),
                    "Debt has been annulled.");
            auditDao.save(annulEvent);
            // Adds up the amounts for the closing log line only: debts of 10 and 5.50 log a total
            // of 15.50.
            totalDebt = totalDebt.add(debt.getAmount());
            customerDao.delete(debt);
        }
        // Replaces the customer's list with an empty one after the loop, so the loop never changes
        // the collection it is iterating over.
        customer.setDebts(Collections.emptyList());
        auditDao.update(customer);

        LOGGER.info("All customer's (customer ID: '{}') debts (count: '{}', total debt: '{}') have been annulled.",
                customer.getId(), debts.size(), totalDebt);
    }

    /**
     * Clears the virtual balances before the personal one, so every virtual clear event records
     * the personal balance as it was before the personal clear.
     */
    @Override
    public void clearAllBalances(Customer customer, Metadata metadata) {
        clearVirtualBalances(customer, metadata);
        clearPersonalBalance(customer, metadata);
    }

    /**
     * Reports whether deposits are supported by asking personalAccountService.
     */
    @Override
    public boolean supportsDeposits() {
        return personalAccountService.supportsDeposits();
    }

    /**
     * Reports whether withdrawals are supported by asking personalAccountService.
     */
    @Override
    public boolean supportsWithdrawals() {
        return personalAccountService.supportsWithdrawals();
    }

    /**
     * Empties the personal account through personalAccountService, which returns the amount it
     * removed.
     */
    private void clearPersonalBalance(Customer customer, Metadata metadata) {
        LOGGER.debug("Attempting to clear customer's (customer ID: '{}') personal balance.", customer.getId());
        PersonalMoneyAccount personalAccount = getLockedPersonalAccount(customer);
        BigDecimal clearedAmount = personalAccountService.clearPersonalBalance(personalAccount, metadata);
        // An event is written only when the removed amount is above zero. Zero or a negative
        // result is just logged at debug level.
        if (clearedAmount.compareTo(BigDecimal.ZERO) > 0) {
            // The balance placed in the event is read after clearing, so it is the amount left
            // over once the clear is done.
            PersonalBalanceClearEvent clearEvent = PersonalBalanceClearEvent.of(customer, clearedAmount,
                    getPersonalAccountBalance(customer, metadata), UUID.randomUUID().toString(),
                    "Personal balance has been clear because of a customer deletion.");
            auditDao.save(personalAccount);
            auditDao.save(clearEvent);
            LOGGER.info("Customer's (customer ID: '{}') personal balance has been cleared (cleared amount: '{}').",
                    customer.getId(), clearedAmount);
        } else {
            LOGGER.debug("Customer's (customer ID: '{}') personal balance is empty => nothing to clear.", customer.getId());
        }
    }

    /**
     * Sets every positive virtual balance to zero by decreasing it by its own amount, and records
     * a clear event for each one.
     */
    private void clearVirtualBalances(Customer customer, Metadata metadata) {
        // Read once before the loop, so every clear event in this call shares the same personal
        // balance.
        BigDecimal personalAccountBalance = getPersonalAccountBalance(customer, metadata);
        for (VirtualMoneyAccount virtualMoneyAccount : customer.getVirtualAccounts()) {
            LOGGER.debug("Attempting to clear customer's (customer ID: '{}') virtual balance (merchant name: '{}').",
                    customer.getId(), virtualMoneyAccount.getMerchantAccount().getName());
            // Looks up each account again through the locking helper, using its merchant, instead
            // of changing the iterated instance directly.
            VirtualMoneyAccount virtualAccount = getLockedVirtualAccount(customer, virtualMoneyAccount.getMerchantAccount());
            final BigDecimal balance = virtualAccount.getBalance();
            if (balance.compareTo(BigDecimal.ZERO) > 0) {
                // Decreasing by the full balance leaves zero: a balance of 30 drops by 30, and the
                // virtual balance looked up for the event is then 0.
                virtualAccount.decreaseBalance(balance);
                VirtualBalanceClearEvent clearEvent = VirtualBalanceClearEvent.of(customer, virtualAccount.getMerchantAccount(),
                        balance, personalAccountBalance, findVirtualBalance(customer, virtualAccount.getMerchantAccount()).orElse(null),
                        UUID.randomUUID().toString(), "Virtual balance has been clear because of a customer deletion.");
                auditDao.save(virtualAccount);
                auditDao.save(clearEvent);
                LOGGER.info("Customer's (customer ID: '{}') virtual balance (merchant name: '{}') has been cleared. (cleared amount: '{}').",
                        customer.getId(), virtualMoneyAccount.getMerchantAccount().getName(), balance);
            } else {
                LOGGER.debug("Customer's (customer ID: '{}') virtual balance (merchant name: '{}') is empty. => nothing to clear",
                        customer.getId(), virtualMoneyAccount.getMerchantAccount().getName());
            }
        }
    }

    /**
     * Shared check for deposits: non-null values, a positive amount, and an ENABLED customer.
     */
    private void validateCustomerAndAmount(Customer customer, BigDecimal amount) {
        validateNonNullCustomerAndAmount(customer, amount);
        validateCustomerState(customer);
    }

    /**
     * Rejects a null customer, a null amount, or any amount not strictly above zero.
     */
    private void validateNonNullCustomerAndAmount(Customer customer, BigDecimal amount) {
        Validate.notNull(customer, "customer cannot be null");
        Validate.notNull(amount, "amount cannot be null");
        Validate.isTrue(amount.compareTo(BigDecimal.ZERO) > 0, ErrorMessageKey.AMOUNT_TOO_LOW, "amount must be > 0");
    }

    private void validateCashDeskOperation(Customer customer, BigDecimal amount, CashDesk cashDesk, CashDeskOperator operator) {
        validateCustomerAndAmount(customer, amount);
        Validate.notNull(cashDesk, "cashDesk cannot be null");
        Validate.notNull(operator, "operator cannot be null");
    }

    /**
     * Same null and amount checks as validateCashDeskOperation, but without the customer-state
     * check.
     */
    private void validateWithdrawCashDeskOperation(Customer customer, BigDecimal amount, CashDesk cashDesk, CashDeskOperator operator) {
        validateNonNullCustomerAndAmount(customer, amount);
        Validate.notNull(cashDesk, "cashDesk cannot be null");
        Validate.notNull(operator, "operator cannot be null");
    }

    private void validateVoucherDeposit(Customer customer, BigDecimal amount, Voucher voucher, CashDesk cashDesk, CashDeskOperator operator) {
        validateCashDeskOperation(customer, amount, cashDesk, operator);
        Validate.notNull(voucher, "voucher cannot be null");
    }

    private void validateSelfServiceVoucherDeposit(Customer customer, BigDecimal amount, Voucher voucher) {
        validateCustomerAndAmount(customer, amount);
        Validate.notNull(voucher, "voucher cannot be null");
    }

    private void validateSpmDeposit(Customer customer, BigDecimal amount, RechargingSession rechargingSession) {
        validateCustomerAndAmount(customer, amount);
        Validate.notNull(rechargingSession, "rechargingSession cannot be null");
    }

    private void validateCustomerState(Customer customer) {
        // The state is compared by identity, which is valid because CustomerState is an enum, so a
        // null state also fails.
        Validate.isTrue(customer.getState() == CustomerState.ENABLED, ErrorMessageKey.INVALID_STATE, "customer is in invalid state. expected [%s], actual [%s]",
                CustomerState.ENABLED, customer.getState());
    }

    /**
     * Returns empty when the customer has no virtual account for the merchant, and also when that
     * account's balance is null.
     */
    private Optional<BigDecimal> findVirtualBalance(Customer customer, ApiUser merchant) {
        VirtualMoneyAccount virtualMoneyAccount = customer.getVirtualAccountFor(merchant);
        return virtualMoneyAccount != null ? Optional.ofNullable(virtualMoneyAccount.getBalance()) : Optional.empty();
    }
}
