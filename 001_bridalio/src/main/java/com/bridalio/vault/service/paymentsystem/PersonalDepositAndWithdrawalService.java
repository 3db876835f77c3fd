/*
 * Declares customer-level money movements by channel: cash desk deposits and withdrawals, payment
 * gateway and voucher deposits, SPM recharging deposits, and the initial import of balances and
 * debts. Most of these return the audit or redemption event for their channel and take the
 * CashDesk, CashDeskOperator, ApiUser, Voucher or RechargingSession involved. Further methods
 * annul a customer's debts and clear all balances. Like PersonalAccountService, it reports deposit
 * and withdrawal support and whether a deposit would exceed the maximum limit.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.InitialImportDebtEvent;
import com.bridalio.vault.domain.audit.InitialImportDepositEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.domain.spm.RechargingSession;
import com.bridalio.vault.domain.spm.audit.SpmDepositEvent;
import com.bridalio.vault.paymentgateway.PaymentGateway;
import com.bridalio.vault.paymentgateway.PaymentGatewayDepositEvent;
import com.bridalio.vault.voucher.Voucher;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

public interface PersonalDepositAndWithdrawalService {

    BigDecimal getPersonalAccountBalance(Customer customer, Metadata metadata);

    /**
     * The only operation here that takes a roundingDifference along with the amount.
     */
    CashDeskWithdrawalEvent cashDeskWithdraw(Customer customer, BigDecimal amount, String description, CashDesk cashDesk, CashDeskOperator cashDeskOperator, BigDecimal roundingDifference, Metadata metadata);

    CashDeskDepositEvent cashDeskDeposit(Customer customer, BigDecimal amount, String description, CashDesk cashDesk, CashDeskOperator cashDeskOperator, Metadata metadata);

    PaymentGatewayDepositEvent paymentGatewayDeposit(Customer customer, BigDecimal amount, String description, ApiUser apiUser, String depositId, String transactionId, PaymentGateway paymentGateway, Metadata metadata);

    VoucherRedemptionEvent voucherCashDeskDeposit(Customer customer, BigDecimal amount, String description, Voucher voucher, CashDesk cashDesk, CashDeskOperator cashDeskOperator, Metadata metadata);

    /**
     * Self-service variant of the voucher deposit, with no cash desk or operator passed.
     */
    VoucherRedemptionEvent voucherSelfServiceDeposit(Customer customer, BigDecimal amount, String description, Voucher voucher, Metadata metadata);

    SpmDepositEvent spmDeposit(Customer customer, BigDecimal amount, String description, RechargingSession rechargingSession);

    /**
     * Unlike spmDeposit, it returns no event and takes no Metadata.
     */
    void offlineSpmDeposit(Customer customer, BigDecimal amount, String description, RechargingSession rechargingSession);

    boolean depositWillExceedMaximumLimit(Customer customer, BigDecimal amount);

    InitialImportDepositEvent initialImportDeposit(Customer customer, BigDecimal amount, Metadata metadata);

    InitialImportDebtEvent initialImportDebt(Customer customer, BigDecimal amount, ApiUser apiUser, Metadata metadata);

    void annulDebts(Customer customer, Metadata metadata);

    boolean supportsDeposits();

    boolean supportsWithdrawals();

    void clearAllBalances(Customer customer, Metadata metadata);

}
