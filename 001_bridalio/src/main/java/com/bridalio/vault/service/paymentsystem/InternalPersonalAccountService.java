/*
 * Keeps a customer's personal money inside the account object: each money-moving operation changes
 * the PersonalMoneyAccount through its balance methods, and the ids, descriptions and Metadata
 * passed in are not used. Charges from pay, reserve and a settlement above the reserved amount go
 * through the account's available-balance check. Withdrawals and clearing use a plain balance
 * check. Each failed check throws InsufficientBalanceException. Deposits and refunds must stay
 * under the configured MAXIMUM_ACCOUNT_BALANCE, counting the owner's reserved amount, while
 * cancellations and settlement leftovers are credited without that limit. A reservation takes its
 * amount out of the balance at once, so settling or cancelling it moves back only the difference
 * or the reserved amount.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.TransactionProcessingException;
import com.bridalio.vault.service.transaction.InsufficientBalanceException;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternalPersonalAccountService implements PersonalAccountService {

    /**
     * Read on every limit check for MAXIMUM_ACCOUNT_BALANCE, so a changed maximum applies to the
     * next deposit or refund.
     */
    @Autowired
    private ConfigurationService configuration;

    @Override
    public BalanceInfo getBalanceInfo(PersonalMoneyAccount personalMoneyAccount, Metadata metadata) {
        return new BalanceInfo(personalMoneyAccount.getBalance(), personalMoneyAccount.getAvailableBalance());
    }

    @Override
    public void pay(final PersonalMoneyAccount personalAccount, final String transactionId, final BigDecimal amount, final String description, final Metadata metadata) {
        // Same effect as reserve: the full amount leaves the balance immediately if
        // hasSufficientBalanceForTransaction allows it, otherwise InsufficientBalanceException is
        // thrown.
        checkAndDecreaseAvailableBalance(personalAccount, amount);

    }

    @Override
    public void reserve(final PersonalMoneyAccount personalAccount, final String transactionId, final String reservationId, final BigDecimal amount, final String description, final Metadata metadata) {
        // The amount is deducted now rather than held aside; settle and the cancel methods later
        // correct the balance against the recorded personal amount.
        checkAndDecreaseAvailableBalance(personalAccount, amount);

    }

    @Override
    public void settle(final PersonalMoneyAccount personalAccount, final OpenTransaction openTransaction, final BigDecimal amount, final String description, final Metadata metadata) {
        final BigDecimal reservedPersonalAmount = openTransaction.getReservedPersonalAmount();
        // Only the difference between the final amount and what was reserved moves. Example:
        // reserved 10 and settled at 12 charges 2 more through the available-balance check;
        // settled at 7 credits 3 back; settled at 10 changes nothing.
        if (amount.compareTo(reservedPersonalAmount) > 0) {
            checkAndDecreaseAvailableBalance(personalAccount, amount.subtract(reservedPersonalAmount));
        } else if (amount.compareTo(reservedPersonalAmount) < 0) {
            // The unused part is credited through increaseBalance directly, so it is not held
            // against MAXIMUM_ACCOUNT_BALANCE.
            personalAccount.increaseBalance(reservedPersonalAmount.subtract(amount));
        }
    }

    @Override
    public void cancelReservation(final PersonalMoneyAccount personalAccount, final Reservation reservation, final String description, final Metadata metadata) {
        // Credits the reservation's recorded personal amount in full, again without the limit
        // check.
        personalAccount.increaseBalance(reservation.getPersonalAmount());
    }

    @Override
    public void cancelTransaction(final PersonalMoneyAccount personalAccount, final OpenTransaction openTransaction, final String description, final Metadata metadata) {
        final BigDecimal reservedPersonalAmount = openTransaction.getReservedPersonalAmount();
        // The whole reserved personal amount returns to the balance and nothing of the transaction
        // is charged.
        personalAccount.increaseBalance(reservedPersonalAmount);
    }

    @Override
    public void refund(final PersonalMoneyAccount personalAccount, final String transactionId, final String requestId, final BigDecimal amount, final String description, final Metadata metadata) {
        // A refund goes through the same path as a deposit, so it fails with
        // TransactionProcessingException when it would push the total past the configured maximum.
        checkAndIncreaseBalance(personalAccount, amount);
    }

    @Override
    public void withdraw(PersonalMoneyAccount personalAccount, BigDecimal amount, Channel channel, String transactionId, String description, Metadata metadata) {
        // Checked against the plain balance, not against the available balance that pay and
        // reserve use.
        checkAndDecreaseBalance(personalAccount, amount);
    }

    @Override
    public void deposit(PersonalMoneyAccount personalAccount, BigDecimal amount, Channel channel, String transactionId, String description, Metadata metadata) {
        checkAndIncreaseBalance(personalAccount, amount);
    }

    @Override
    public BigDecimal settleDebt(PersonalMoneyAccount personalAccount, BigDecimal amount, Metadata metadata) {
        // Never throws for lack of funds: it takes as much as is available and returns that.
        // Example: with 30 available against a debt of 50, it deducts and returns 30; with 80
        // available, it deducts and returns 50.
        BigDecimal amountToSettle = personalAccount.getAvailableBalance().min(amount);
        personalAccount.decreaseBalance(amountToSettle);
        return amountToSettle;
    }

    @Override
    public BigDecimal clearPersonalBalance(PersonalMoneyAccount personalAccount, Metadata metadata) {
        BigDecimal amountToClear = personalAccount.getBalance();
        // The amount equals the balance, so the check inside checkAndDecreaseBalance passes and
        // the balance ends at zero.
        checkAndDecreaseBalance(personalAccount, amountToClear);
        return amountToClear;
    }

    @Override
    public boolean depositWillExceedMaximumLimit(Customer customer, BigDecimal amount) {
        // True exactly when checkAndIncreaseBalance would refuse this amount, so callers can ask
        // before depositing.
        return !balanceCanBeIncreased(customer.getPersonalMoneyAccount(), amount);
    }

    //not suported
    @Override
    public void onDebtCreated(Customer customer) {
    }

    @Override
    public boolean supportsDebtSettlement() {
        return true;
    }

    @Override
    public boolean supportsDeposits() {
        return true;
    }

    @Override
    public boolean supportsRefunds() {
        return true;
    }

    @Override
    public boolean supportsWithdrawals() {
        return true;
    }

    private void checkAndDecreaseAvailableBalance(final PersonalMoneyAccount personalAccount, final BigDecimal amount) {
        if (personalAccount.hasSufficientBalanceForTransaction(amount)) {
            personalAccount.decreaseBalance(amount);
        } else {
            throw new InsufficientBalanceException();
        }
    }

    private void checkAndDecreaseBalance(final PersonalMoneyAccount personalAccount, final BigDecimal amount) {
        // A balance equal to the amount is enough (compareTo >= 0) and leaves zero.
        if (personalAccount.getBalance().compareTo(amount) >= 0) {
            personalAccount.decreaseBalance(amount);
        } else {
            throw new InsufficientBalanceException();
        }
    }

    private boolean balanceCanBeIncreased(PersonalMoneyAccount personalAccount, BigDecimal amount) {
        BigDecimal maximumBalance = this.configuration.getProperty(ConfigurationProperties.MAXIMUM_ACCOUNT_BALANCE);
        BigDecimal reservedPersonalAmount = personalAccount.getAccountOwner().getReservedPersonalAmount();
        // Reserved amounts were already taken out of the balance, so adding the owner's reserved
        // personal amount back counts them toward the cap. Example: with a maximum of 500, a
        // balance of 300 and 100 reserved, a deposit of 100 gives 500 and is allowed, while 101
        // gives 501 and is refused.
        BigDecimal newBalance = personalAccount.getBalance().add(reservedPersonalAmount).add(amount);
        return newBalance.compareTo(maximumBalance) <= 0;
    }

    private void checkAndIncreaseBalance(final PersonalMoneyAccount personalAccount, final BigDecimal amount) {
        if (!balanceCanBeIncreased(personalAccount, amount)) {
            // The check comes before the credit, so a refused deposit or refund leaves the balance
            // unchanged.
            throw new TransactionProcessingException("FAILED deposit of [%f] for customerGuid [%s]. Deposit exceeds configured limit", ErrorMessageKey.DEPOSIT_EXCEEDS_LIMIT, amount, personalAccount.getAccountOwner().getGuid());
        }
        personalAccount.increaseBalance(amount);
    }
}
