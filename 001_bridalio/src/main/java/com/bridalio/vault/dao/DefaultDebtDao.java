/*
 * Reads Debt rows, and the registration and write-off events tied to a transaction id, through the
 * AbstractDao session. Locking happens only in getWriteLockedDebt, which takes a pessimistic write
 * lock on one row.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;

import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultDebtDao extends AbstractDao implements DebtDao {

	/**
	 * Returns one transaction id per matching Debt without distinct, so a transaction that carries
	 * two debts appears twice.
	 */
	@Override
	public List<Long> getCustomerTransactionsInDebt(final long customerId) {
		return (List<Long>) getSession().createQuery("select transaction.id from Debt where transaction.customer.id = :customerId").
				setLong("customerId", customerId).
				list();
	}

	@Override
	public Debt getWriteLockedDebt(final long debtId) {
		// PESSIMISTIC_WRITE has the database lock the row until the surrounding transaction ends,
		// so other writers of the same debt wait. It returns null when no row has this id.
		return getSession().get(Debt.class, debtId, new LockOptions(LockMode.PESSIMISTIC_WRITE));
	}

	@Override
	public List<Debt> getCustomerDebts(final long customerId) {
		return (List<Debt>) getSession().createQuery("from Debt where transaction.customer.id = :customerId").
				setLong("customerId", customerId).
				list();
	}

	@Override
	public ApiUser getMerchantAccount(final long accountId) {
		return getSession().get(ApiUser.class, accountId);
	}

	/**
	 * Optional.ofNullable turns a missing event into empty, while more than one event for the id
	 * makes uniqueResult throw NonUniqueResultException.
	 */
	@Override
	public Optional<DebtRegistrationEvent> findDebtRegistration(final String transactionId) {
		Criteria criteria = getSession().createCriteria(DebtRegistrationEvent.class);
		criteria.add(Restrictions.eq("transactionId", transactionId));
		return Optional.ofNullable((DebtRegistrationEvent) criteria.uniqueResult());
	}

	@Override
	public List<DebtWriteOffEvent> getAllWriteOffs(final String transactionId) {
		Criteria criteria = getSession().createCriteria(DebtWriteOffEvent.class);
		criteria.add(Restrictions.eq("transactionId", transactionId));
		return criteria.list();
	}
}
