/*
 * Records an uncovered amount of a concluded transaction as a Debt. The debt is saved first, then
 * a DebtRegistrationEvent is audited with the current personal balance and the balance of the
 * merchant's virtual account, and finally PersonalAccountService is told about the new debt.
 */
package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.dao.DebtDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.service.AuditService;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records the part of a concluded transaction that the customer's balances did not cover.
 */
@Service
@Transactional
public class DebtRegistrationService {

    @Autowired
    private DebtDao debtDao;
    @Autowired
    private AuditService auditService;
    @Autowired
    private PersonalAccountService personalAccountService;

    public Debt registerDebt(Customer customer, BigDecimal amount, ConcludedTransaction transaction, Metadata metadata) {
        // Steps run as save, audit, notify, so the event holds the balances at the moment the debt
        // is created. The virtual balance is null when the customer has no virtual account for the
        // transaction's merchant.
        Debt debt = Debt.of(customer, transaction, amount);
        debtDao.save(debt);
        VirtualMoneyAccount virtualAccount = customer.getVirtualAccountFor(transaction.getMerchantAccount());
        auditService.save(DebtRegistrationEvent.of(debt,
                personalAccountService.getBalanceInfo(customer.getPersonalMoneyAccount(), metadata).getPersonalBalance(),
                virtualAccount == null ? null : virtualAccount.getBalance(), "Debt has been registered."), metadata);
        personalAccountService.onDebtCreated(customer);
        return debt;
    }
}
