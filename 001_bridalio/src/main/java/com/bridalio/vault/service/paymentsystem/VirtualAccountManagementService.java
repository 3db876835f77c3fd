/*
 * Declares the balance operations on a customer's account at one merchant. Most take the customer
 * GUID and the merchant account id, while the initial balance and the periodic recharge take
 * already loaded Customer and ApiUser objects. Increase and decrease each come in two overloads:
 * the one taking a cash desk operator and cash desk returns a balance event, and the one taking a
 * request id returns a TransactionInfo.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.recharge.RechargeStrategy;
import com.bridalio.vault.service.transaction.TransactionInfo;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

public interface VirtualAccountManagementService {

    BalanceIncreaseEvent increaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String description, CashDeskOperator operator, CashDesk cashDesk, Metadata metadata);

    TransactionInfo initialBalance(Customer customer, ApiUser merchantAccount, BigDecimal initialBalance, String description, Metadata metadata);

    TransactionInfo increaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata);

    BalanceDecreaseEvent decreaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String description, CashDeskOperator operator, CashDesk cashDesk, Metadata metadata);

    TransactionInfo decreaseBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata);

    TransactionInfo resetBalance(String customerGuid, Long merchantAccountId, BigDecimal amount, String requestId, String description, Metadata metadata);

    /**
     * The amount to add is passed apart from the recharge's configured amount and strategy, so the
     * two amounts are separate inputs.
     */
    void processPeriodicRecharge(Customer customer, ApiUser merchantAccount, BigDecimal amountToAdd, RechargeStrategy rechargeStrategy,
                                 String rechargeName, BigDecimal configuredAmount, Metadata metadata);
}
