/*
 * Base class for services that change customer balances; subclasses share the three injected
 * collaborators. Lookups by GUID or id throw EntityNotFoundException instead of returning null.
 * The lock helpers lock an account through CustomerDao before handing it out. settleDebts pays
 * down the customer's debts from the virtual and personal balances and records a DebtWriteOffEvent
 * for each debt it changed.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.CustomerDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.service.AuditService;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the services that change a customer's balances share: finding and locking the accounts, and paying off the
 * customer's debts from the balances.
 */
public abstract class BaseCustomerBalanceChangeService {

    @Autowired
    protected PersonalAccountService personalAccountService;
    @Autowired
    protected AuditService auditService;
    @Autowired
    protected CustomerDao customerDao;

    public BigDecimal getPersonalAccountBalance(Customer customer, Metadata metadata) {
        return personalAccountService.getBalanceInfo(customer.getPersonalMoneyAccount(), metadata).getPersonalBalance();
    }

    public boolean depositWillExceedMaximumLimit(Customer customer, BigDecimal amount) {
        return personalAccountService.depositWillExceedMaximumLimit(customer, amount);
    }

    protected Customer getCustomer(String customerGuid) {
        Customer customer = customerDao.findByGuid(customerGuid);
        if (customer == null) {
            throw new EntityNotFoundException("Customer with guid [%s] not found", ErrorMessageKey.INVALID_CUSTOMER_GUID, customerGuid);
        }
        return customer;
    }

    protected ApiUser getMerchantAccount(Long merchantAccountId) {
        ApiUser merchant = customerDao.getMerchantAccount(merchantAccountId);
        if (merchant == null) {
            throw new EntityNotFoundException("API user with id [%d] not found", ErrorMessageKey.INVALID_API_USER_ID, merchantAccountId);
        }
        return merchant;
    }

    protected PersonalMoneyAccount getLockedPersonalAccount(Customer customer) {
        PersonalMoneyAccount personalAccount = customer.getPersonalMoneyAccount();
        // Locks the account before returning it, so callers change the balance only while holding
        // the lock.
        customerDao.lock(personalAccount);
        return personalAccount;
    }

    /**
     * The customer's virtual account of the merchant, locked; null when the customer has none.
     */
    protected VirtualMoneyAccount getLockedVirtualAccount(Customer customer, ApiUser merchant) {
        VirtualMoneyAccount virtualAccount = customer.getVirtualAccountFor(merchant);
        if (virtualAccount != null) {
            customerDao.lock(virtualAccount);
        }
        return virtualAccount;
    }

    /**
     * Pays off the customer's debts, oldest first: from the virtual account of the debt's merchant, then from the
     * available personal balance.
     */
    protected void settleDebts(Customer customer, Metadata metadata) {
        // Iterates over a copy, so debts can be removed from customer.getDebts() inside the loop;
        // debts are handled in ascending id order.
        List<Debt> debts = new ArrayList<>(customer.getDebts());
        debts.sort(Comparator.comparing(Debt::getId));
        for (Debt debt : debts) {
            customerDao.lock(debt);
            ApiUser merchant = debt.getTransaction().getMerchantAccount();
            VirtualMoneyAccount virtualAccount = getLockedVirtualAccount(customer, merchant);
            // The virtual part is the virtual balance clamped to zero from below and to the debt
            // from above. With a debt of 50, a balance of 30 gives 30, 80 gives 50, -10 gives 0,
            // and no virtual account gives 0.
            BigDecimal virtualAmount = virtualAccount == null ? BigDecimal.ZERO : virtualAccount.getBalance().max(BigDecimal.ZERO).min(debt.getAmount());
            if (virtualAmount.signum() > 0) {
                virtualAccount.decreaseBalance(virtualAmount);
            }
            BigDecimal personalAmount = BigDecimal.ZERO;
            BigDecimal remaining = debt.getAmount().subtract(virtualAmount);
            // The rest is taken from the personal account only if PersonalAccountService supports
            // it; the value settleDebt returns is used as the amount actually paid.
            if (remaining.signum() > 0 && personalAccountService.supportsDebtSettlement()) {
                personalAmount = personalAccountService.settleDebt(getLockedPersonalAccount(customer), remaining, metadata);
            }
            // Nothing was paid from either source, so the debt stays unchanged and no event is
            // written.
            if (virtualAmount.add(personalAmount).signum() == 0) {
                continue;
            }
            // Example: a debt of 50 with 30 virtual and 20 personal leaves 0, so the debt is
            // deleted and removed from the customer; with 5 personal instead, 15 remains and the
            // debt is kept.
            debt.setAmount(remaining.subtract(personalAmount));
            if (debt.getAmount().signum() == 0) {
                customer.getDebts().remove(debt);
                customerDao.delete(debt);
            }
            auditService.save(DebtWriteOffEvent.of(debt, personalAmount, virtualAmount, getPersonalAccountBalance(customer, metadata),
                    virtualAccount == null ? null : virtualAccount.getBalance(), "Debt has been written off."), metadata);
        }
        // Flushed once after the loop, so the amount changes and deletions reach the database
        // before the method returns.
        customerDao.flush();
    }
}
