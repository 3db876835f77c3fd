/*
 * Reads MoneyAccount rows, and the open transactions, reservations and debts around them, through
 * the AbstractDao session. An account can be fetched by a plain get, by a lazy load, or by a get
 * that takes a pessimistic write lock. filterAccounts builds its Criteria twice, so counting and
 * paging run on separate objects. Two batch queries pick out expired reservations and empty open
 * transactions, each capped by a count argument. Name searches match substrings and ignore case.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.MoneyAccount;
import com.bridalio.vault.domain.MoneyAccountType;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.Reservation;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultMoneyAccountDao extends AbstractDao implements MoneyAccountDao {

	@Override
	public MoneyAccount getMoneyAccount(final long accountId) {
		return getSession().get(MoneyAccount.class, accountId);
	}

	/**
	 * Session.load may return an uninitialised proxy without querying. A missing id then shows up
	 * as ObjectNotFoundException only when the proxy is first used.
	 */
	@Override
	public MoneyAccount loadMoneyAccount(final Long accountId) {
		return getSession().load(MoneyAccount.class, accountId);
	}

	@Override
	public MoneyAccount getWriteLockedMoneyAccount(final long accountId) {
		// Locks the account row for writing until the transaction ends, so concurrent writers of
		// the same account run one after another.
		return getSession().get(MoneyAccount.class, accountId, new LockOptions(LockMode.PESSIMISTIC_WRITE));
	}

	/**
	 * Returns a list instead of calling uniqueResult, so a provided id repeated for one merchant
	 * comes back as several entries rather than an exception.
	 */
	@Override
	public List<OpenTransaction> getOpenTransactionsForMerchantAndTransactionId(final ApiUser merchantAccount, final String transactionId) {
		return (List<OpenTransaction>) getSession().createQuery("from OpenTransaction where merchantAccount = :merchantAccount and providedId = :transactionId").
				setEntity("merchantAccount", merchantAccount).
				setString("transactionId", transactionId).
				list();
	}

	/**
	 * loadCustomers affects only the result query; the count query never joins accountOwners.
	 */
	@Override
	public FilterResult<MoneyAccount> filterAccounts(final String name, final BigDecimal balance, final Operator operator, final BaseFilter filter, final boolean loadCustomers) {
		return new FilterResult<>(
				count(filterAccountCriteria(name, balance, operator)),
				getMoneyAccounts(filter, loadCustomers, filterAccountCriteria(name, balance, operator)),
				filter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MoneyAccount> getMoneyAccounts(final Collection<Long> moneyAccountIds) {
		return getSession().createQuery("from MoneyAccount where id in (:ids)")
				.setParameterList("ids", moneyAccountIds)
				.list();
	}

	@Override
	public List<Debt> getAccountDebts(final MoneyAccount moneyAccount) {
		return (List<Debt>) getSession().createQuery("from Debt where moneyAccount = :moneyAccount")
				.setEntity("moneyAccount", moneyAccount)
				.list();
	}

	/**
	 * Counts every MoneyAccount row with no deleted filter, and narrows the Long count to an int.
	 */
	@Override
	public int getMoneyAccountsSize() {
		return ((Long) getSession().createCriteria(MoneyAccount.class)
				.setProjection(Projections.rowCount())
				.uniqueResult()).intValue();
	}

	@Override
	public List<MoneyAccount> getAllActiveMoneyAccounts() {
		return (List<MoneyAccount>) getSession().createCriteria(MoneyAccount.class).add(Restrictions.eq("deleted", -1L)).list();
	}

	@Override
	public MoneyAccount findMoneyAccountByName(final String accountName) {
		return (MoneyAccount) getSession().createQuery("from MoneyAccount where name = :accountName and deleted = -1")
				.setString("accountName", accountName).uniqueResult();
	}

	/**
	 * The query is wrapped in % and both sides are upper-cased, so "main" matches "Domain Wallet".
	 * Any % or _ inside the query also acts as a wildcard.
	 */
	@Override
	public List<MoneyAccount> findAccountsByName(final String query) {
		return getSession().createQuery("from MoneyAccount where (upper(name) like upper(:query)) and deleted = -1")
				.setString("query", "%" + query + "%")
				.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Reservation> getOpenReservationsCreatedBefore(final DateTime pointInTime, final int count) {
		// Joins each reservation to its MoneyReservationEvent on reservation id, transaction
		// provided id and merchant id, keeping only those whose event is strictly before
		// pointInTime. count caps the batch, and with no order by, the database decides which rows
		// fill it.
		return getSession().createQuery("select reservation from Reservation as reservation, MoneyReservationEvent event where event.reservationId = reservation.providedId " +
				"and event.transactionId = reservation.openTransaction.providedId and event.merchantAccount.id = reservation.openTransaction.merchantAccount.id " +
				"and event.date < :date")
				.setMaxResults(count)
				.setTimestamp("date", pointInTime.toDate())
				.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<OpenTransaction> getEmptyOpenTransactionsCreatedBefore(final DateTime expirationCheckDeadline, final int count) {
		// size(t.reservations) = 0 keeps transactions that have no reservations. distinct is
		// needed because a transaction matching several events would otherwise appear once per
		// event; events are matched on transaction id alone.
		return getSession().createQuery("select distinct t from OpenTransaction t, MoneyReservationEvent e where size(t.reservations) = 0 and e.transactionId = t.providedId and e.date < :date")
				.setTimestamp("date", expirationCheckDeadline.toDate())
				.setMaxResults(count)
				.list();
	}

	@Override
	public BigDecimal getTotalBalanceOfAllPersonalAccounts() {
		Criteria criteria = getSession().createCriteria(MoneyAccount.class);
		criteria.add(Restrictions.eq("deleted", -1L));
		criteria.add(Restrictions.eq("type", MoneyAccountType.PERSONAL));
		criteria.setProjection(Projections.sum("balance"));
		// SUM over no rows yields null, so an empty set of personal accounts becomes
		// BigDecimal.ZERO instead.
		return ObjectUtils.defaultIfNull((BigDecimal) criteria.uniqueResult(), BigDecimal.ZERO);
	}

	@Override
	public OpenTransaction getOpenTransaction(final Long openTransactionId) {
		return getSession().get(OpenTransaction.class, openTransactionId);
	}

	/**
	 * Adds conditions to the given criteria. A blank name adds nothing, and a balance takes effect
	 * only together with an operator.
	 */
	private void addMoneyAccountFilterCriteria(final String name, final BigDecimal balance, final Operator operator, final Criteria criteria) {
		if (StringUtils.isNotBlank(name)) {
			criteria.add(Restrictions.like("name", "%" + name + "%").ignoreCase());
		}

		if (balance != null && operator != null) {
			switch (operator) {
				case EQUALS:
					criteria.add(Restrictions.eq("balance", balance));
					break;
				case GREATER_THAN:
					criteria.add(Restrictions.gt("balance", balance));
					break;
				case LESS_THAN:
					criteria.add(Restrictions.lt("balance", balance));
					break;
				// Reached only for Operator constants other than the three handled above.
				default:
					throw new IllegalStateException("Unknown operator: " + operator);
			}
		}
	}

	private Criteria filterAccountCriteria(final String name, final BigDecimal balance, final Operator operator) {
		Criteria criteria = getSession().createCriteria(MoneyAccount.class);
		addMoneyAccountFilterCriteria(name, balance, operator, criteria);
		return criteria;
	}

	/**
	 * Applies the filter's ordering and paging through the AbstractDao helpers. With
	 * loadCustomers, accountOwners is join-fetched in the same SQL instead of being loaded later.
	 */
	private List<MoneyAccount> getMoneyAccounts(final BaseFilter filter, final boolean loadCustomers, final Criteria criteria) {
		addOrder(criteria, filter);
		if (loadCustomers) {
			criteria.setFetchMode("accountOwners", FetchMode.JOIN);
		}
		addPagination(criteria, filter);
		return (List<MoneyAccount>) criteria.list();
	}
}
