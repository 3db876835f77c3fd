/*
 * Declares what a payment system offers for a customer's personal money account: reading balances,
 * charging and reserving, settling or cancelling open transactions and reservations, refunds,
 * deposits, withdrawals, debt settlement and clearing the balance. The supports methods let
 * callers find out which operations an implementation handles before they call them.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

public interface PersonalAccountService {

    BalanceInfo getBalanceInfo(PersonalMoneyAccount personalAccount, Metadata metadata);

    void pay(PersonalMoneyAccount personalAccount, String transactionId, BigDecimal amount, String description, Metadata metadata);

    void reserve(PersonalMoneyAccount personalAccount, String transactionId, String reservationId, BigDecimal amount, String description, Metadata metadata);

    void settle(PersonalMoneyAccount personalAccount, OpenTransaction openTransaction, BigDecimal amount, String description, Metadata metadata);

    void cancelTransaction(PersonalMoneyAccount personalAccount, OpenTransaction openTransaction, String description, Metadata metadata);

    void cancelReservation(PersonalMoneyAccount personalAccount, Reservation reservation, String description, Metadata metadata);

    /**
     * A hook called with the customer once a debt exists; the internal implementation does nothing
     * here.
     */
    void onDebtCreated(final Customer customer);

    void refund(PersonalMoneyAccount customerAccount, String transactionId, String requestId, BigDecimal refundAmount, String description, Metadata metadata);

    void withdraw(PersonalMoneyAccount personalAccount, BigDecimal amount, Channel channel, String transactionId, String description, Metadata metadata);

    void deposit(PersonalMoneyAccount personalAccount, BigDecimal amount, Channel channel, String transactionId, String description, Metadata metadata);

    /**
     * Returns the amount actually taken, which can be less than requested; the internal
     * implementation caps it at the available balance.
     */
    BigDecimal settleDebt(PersonalMoneyAccount personalAccount, BigDecimal amount, Metadata metadata);

    boolean depositWillExceedMaximumLimit(Customer customer, BigDecimal amount);

    boolean supportsDeposits();

    boolean supportsWithdrawals();

    boolean supportsDebtSettlement();

    boolean supportsRefunds();

    /**
     * Returns the amount that was removed from the account.
     */
    BigDecimal clearPersonalBalance(PersonalMoneyAccount personalAccount, Metadata metadata);

}
