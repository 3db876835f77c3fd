/*
 * Declares persistence access for debts: a write-locked fetch of one debt, per-customer debt and
 * transaction lists, a merchant account lookup, and audit events keyed by transaction id, where
 * registration is optional and write-offs form a list.
 */
package com.bridalio.vault.dao;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;

import java.util.List;
import java.util.Optional;

public interface DebtDao extends BaseDao {

    Debt getWriteLockedDebt(long debtId);

    List<Long> getCustomerTransactionsInDebt(long customerId);

    List<Debt> getCustomerDebts(long customerId);

    ApiUser getMerchantAccount(long apiUserId);

    Optional<DebtRegistrationEvent> findDebtRegistration(String transactionId);

    List<DebtWriteOffEvent> getAllWriteOffs(String transactionId);
}
