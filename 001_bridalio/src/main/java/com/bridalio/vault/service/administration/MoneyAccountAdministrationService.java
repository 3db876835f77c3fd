/*
 * Administrative operations on money accounts: creating and updating a customer's personal
 * account, looking an account up by id, and cancelling open transactions through
 * TransactionProcessingService. Both create and update store a null minimum balance as zero.
 */
package com.bridalio.vault.service.administration;

import com.bridalio.vault.dao.MoneyAccountDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.service.MoneyAccountService;
import com.bridalio.vault.service.paymentsystem.TransactionProcessingService;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and changes the customers' money accounts and cancels their open transactions.
 */
@Service
@Transactional
public class MoneyAccountAdministrationService implements MoneyAccountService {

    @Autowired
    private MoneyAccountDao moneyAccountDao;
    @Autowired
    private TransactionProcessingService transactionProcessingService;

    public PersonalMoneyAccount createPersonalMoneyAccount(Customer customer, String paymentProviderAccountId, BigDecimal minimumBalance) {
        // The account is saved and then set on the customer in memory; this method does not save
        // the customer itself.
        PersonalMoneyAccount account = new PersonalMoneyAccount(customer, paymentProviderAccountId, orZero(minimumBalance));
        moneyAccountDao.save(account);
        customer.setPersonalMoneyAccount(account);
        return account;
    }

    public void updatePersonalMoneyAccount(PersonalMoneyAccount account, String paymentProviderAccountId, BigDecimal minimumBalance) {
        account.setPaymentProviderAccountId(paymentProviderAccountId);
        account.setMinimumBalance(orZero(minimumBalance));
        moneyAccountDao.update(account);
    }

    public MoneyAccount getMoneyAccount(Long moneyAccountId) {
        MoneyAccount account = moneyAccountDao.getMoneyAccount(moneyAccountId);
        // An unknown id is reported through Validate with INVALID_MONEY_ACCOUNT_ID, and the id
        // appears in the message.
        Validate.notNull(account, ErrorMessageKey.INVALID_MONEY_ACCOUNT_ID, "Invalid money account id [%d]", moneyAccountId);
        return account;
    }

    public void cancelOpenTransactions(List<Long> openTransactionIds, Metadata metadata) {
        // Ids are processed in list order, and each id is checked just before its own
        // cancellation. A bad id in the middle is therefore found only after the earlier ones were
        // cancelled within this same transaction.
        for (Long openTransactionId : openTransactionIds) {
            OpenTransaction transaction = moneyAccountDao.getOpenTransaction(openTransactionId);
            Validate.notNull(transaction, ErrorMessageKey.INVALID_RESERVATION_ID, "Invalid reservation id [%d]", openTransactionId);
            // Cancellation is keyed by the merchant account id and the id the merchant provided,
            // not by the open transaction's own id; null is passed as the first argument.
            transactionProcessingService.cancelTransaction(null, transaction.getMerchantAccount().getId(), transaction.getProvidedId(),
                    "Transaction has been cancelled by an administrator.", metadata);
        }
    }

    private static BigDecimal orZero(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
