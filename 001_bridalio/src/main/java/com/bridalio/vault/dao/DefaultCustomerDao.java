/*
 * Reads Customer rows and related records through the Hibernate session supplied by AbstractDao.
 * Single-row lookups use HQL, and filtered lists use Criteria objects built by the private
 * builders at the bottom. Each paged method builds a fresh Criteria twice, once for the count and
 * once for the results, and wraps both with the caller's BaseFilter in a FilterResult. Customer
 * filters leave out the REMOVED state, and several lookups keep only rows whose deleted column is
 * -1. The only write is the bulk delete of an entitlement mapping.
 */
package com.bridalio.vault.dao;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.Reservation;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.subject.SharedSubject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultCustomerDao extends AbstractDao implements CustomerDao {

	/**
	 * Returns null when no Customer has this id, because Session.get queries the database instead
	 * of handing back an uninitialised proxy.
	 */
	@Override
	public Customer getCustomer(final Long customerId) {
		return getSession().get(Customer.class, customerId);
	}

	/**
	 * Matches the query text anywhere in lookupKey or name, ignoring case. Two separate Criteria
	 * are built because a Criteria object keeps every setting applied to it, so sharing one
	 * between count and results would carry one call's settings into the other.
	 */
	@Override
	public FilterResult<Customer> findByFilter(final String query, final BaseFilter filter) {
		return new FilterResult<>(count(suggestCustomerCriteria(query)), results(suggestCustomerCriteria(query), filter), filter);
	}

	/**
	 * Only a row whose deleted column equals -1 can match. uniqueResult gives null when there is
	 * no row and throws NonUniqueResultException if two such rows share the guid.
	 */
	@Override
	public Customer findByGuid(final String guid) {
		return (Customer) getSession().createQuery("from Customer where guid = :guid and deleted = -1")
				.setString("guid", guid).uniqueResult();
	}

	/**
	 * Follows the same rules as findByGuid, keyed on lookupKey.
	 */
	@Override
	public Customer findByLookupKey(final String lookupKey) {
		return (Customer) getSession().createQuery("from Customer where lookupKey = :lookupKey and deleted = -1")
				.setString("lookupKey", lookupKey).uniqueResult();
	}

	/**
	 * Streams customers forward-only instead of building one list. Read-only mode skips dirty
	 * checking of the loaded entities, and a fetch size of 1000 sets how many rows the driver
	 * pulls per round trip.
	 */
	@Override
	public Scroll<Customer> getAllCustomers() {
		Criteria criteria = activeCustomersCriteria();
		ScrollableResults scroll = criteria.setReadOnly(true).setFetchSize(1000).scroll(ScrollMode.FORWARD_ONLY);
		return new Scroll<>(scroll);
	}

	/**
	 * Loads the same rows as getAllCustomers into memory at once, so memory use grows with the
	 * number of customers.
	 */
	@Override
	public List<Customer> getAllActiveCustomers() {
		return activeCustomersCriteria().list();
	}

	/**
	 * Each non-blank or non-null argument narrows the result; filterCustomerCriteria shows how the
	 * filters combine.
	 */
	@Override
	public FilterResult<Customer> filterCustomers(final String guid, final String name, final String lookupKey, final CustomerState state,
			final BigDecimal balance, final Operator operator, final BaseFilter filter) {
		return new FilterResult<>(
				count(filterCustomerCriteria(guid, name, lookupKey, state, balance, operator)),
				results(filterCustomerCriteria(guid, name, lookupKey, state, balance, operator), filter),
				filter);
	}

	/**
	 * Counts and pages AuditEvent rows limited to money-account event types, using the bounds set
	 * in filterCustomerHistoryCriteria.
	 */
	@Override
	public FilterResult<CustomerMoneyAccountEvent> filterCustomerHistory(final Long customerId, final Long merchantId, final DateTime fromDate, final DateTime toDate,
			final List<CustomerMoneyAccountEventType> types, final BigDecimal fromAmount, final BigDecimal toAmount, final BaseFilter filter) {
		int count = count(filterCustomerHistoryCriteria(customerId, merchantId, fromDate, toDate, types, fromAmount, toAmount));
		List<CustomerMoneyAccountEvent> results = results(filterCustomerHistoryCriteria(customerId, merchantId, fromDate, toDate, types, fromAmount, toAmount), filter);
		return new FilterResult<>(count, results, filter);
	}

	/**
	 * Matches on both the merchant entity and its transaction id, and throws
	 * NonUniqueResultException when that pair appears on more than one OpenTransaction.
	 */
	@Override
	public OpenTransaction getOpenTransactionForMerchantAndTransactionId(final ApiUser merchant, final String transactionId) {
		return (OpenTransaction) getSession().createQuery("from OpenTransaction where merchantAccount = :merchant and providedId = :transactionId").
				setEntity("merchant", merchant).
				setString("transactionId", transactionId).
				uniqueResult();
	}

	/**
	 * Both date bounds here are inclusive, unlike the open-transaction and history queries, which
	 * exclude toDate.
	 */
	@Override
	public FilterResult<MoneyReservationEvent> getCustomerReservations(final Long customerId, final DateTime fromDate, final DateTime toDate, final BaseFilter filter) {
		int count = count(filterCustomerReservationsCriteria(customerId, fromDate, toDate));
		List<MoneyReservationEvent> results = results(filterCustomerReservationsCriteria(customerId, fromDate, toDate), filter);
		return new FilterResult<>(count, results, filter);
	}

	@Override
	public FilterResult<OpenTransaction> getCustomerOpenTransactions(final Long customerId, final DateTime fromDate, final DateTime toDate, final BaseFilter filter) {
		int count = count(filterCustomerOpenTransactionsCriteria(customerId, fromDate, toDate));
		List<OpenTransaction> results = results(filterCustomerOpenTransactionsCriteria(customerId, fromDate, toDate), filter);
		return new FilterResult<>(count, results, filter);
	}

	@Override
	public Reservation getReservation(final long reservationId) {
		return getSession().get(Reservation.class, reservationId);
	}

	/**
	 * Returns the customer only when it is linked to the given recharge through pr.customers. It
	 * returns null if the recharge does not exist or does not include that guid.
	 */
	@Override
	public Customer getCustomerAssignedToPeriodicRecharge(final Long rechargeId, final String customerGuid) {
		return (Customer) getSession().createQuery("select c from PeriodicRecharge pr join pr.customers c where pr.id = :rechargeId and c.guid = :customerGuid")
				.setLong("rechargeId", rechargeId)
				.setString("customerGuid", customerGuid)
				.uniqueResult();
	}

	/**
	 * No state or deleted filter is applied, so removed customers come back too. Ids with no row
	 * are dropped, and the order follows the database.
	 */
	@Override
	public List<Customer> findByIds(final List<Long> customerIds) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.in("id", customerIds));
		return criteria.list();
	}

	/**
	 * Projects only the id column and keeps ENABLED customers only, so unknown or non-enabled
	 * guids produce no entry.
	 */
	@Override
	public List<Long> getCustomerIds(final List<String> guids) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.eq("state", CustomerState.ENABLED));
		criteria.add(Restrictions.in("guid", guids));
		criteria.setProjection(Projections.property("id"));
		return criteria.list();
	}

	/**
	 * Unlike getCustomerIds, this keeps every state except REMOVED and returns whole entities.
	 */
	@Override
	public List<Customer> findCustomers(final List<String> guids) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.ne("state", CustomerState.REMOVED));
		criteria.add(Restrictions.in("guid", guids));
		return criteria.list();
	}

	/**
	 * The join fetch brings virtualMoneyAccounts back in the same SQL, one row per account.
	 * DISTINCT_ROOT_ENTITY folds those rows back into one Customer each, so a customer with three
	 * accounts appears once.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Customer> getCustomers(final List<Long> ids) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.in("id", ids));
		criteria.setFetchMode("virtualMoneyAccounts", FetchMode.JOIN);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	@Override
	public ApiUser getMerchantAccount(final long accountId) {
		return getSession().get(ApiUser.class, accountId);
	}

	/**
	 * Looks up the UserToEntitlementMapping whose userId is the customer guid and selects its
	 * entitlementMapping. A missing mapping becomes Optional.empty instead of null.
	 */
	@Override
	public Optional<Entitlement> findEntitlementByCustomerGuid(final String customerGuid) {
		EntitlementMapping entitlementMapping = (EntitlementMapping) getSession().createQuery(
				"select entitlementMapping from UserToEntitlementMapping uem where uem.userId = :userId")
				.setString("userId", customerGuid)
				.uniqueResult();
		return entitlementMapping == null ? Optional.empty() : Optional.of(entitlementMapping.getEntitlement());
	}

	/**
	 * The bulk HQL delete runs straight in the database, so mapping objects already loaded in this
	 * session are not updated and no entity lifecycle callbacks fire.
	 */
	@Override
	public void removeUserToEntitlementMapping(final String customerGuid) {
		getSession().createQuery("delete from UserToEntitlementMapping where userId = :userId")
				.setString("userId", customerGuid)
				.executeUpdate();
	}

	/**
	 * Returns null when no SharedSubject points at the customer, and throws
	 * NonUniqueResultException when more than one does.
	 */
	@Override
	public SharedSubject findSharedSubject(final Customer customer) {
		Criteria criteria = getSession().createCriteria(SharedSubject.class);
		criteria.add(Restrictions.eq("customer", customer));
		return (SharedSubject) criteria.uniqueResult();
	}

	/**
	 * MatchMode.ANYWHERE wraps the query in % on both sides, so with case ignored "ann" matches
	 * the lookupKey "JOANNA".
	 */
	private Criteria suggestCustomerCriteria(final String query) {
		Criteria criteria = getSession().createCriteria(Customer.class);
		criteria.add(Restrictions.or(
				Restrictions.like("lookupKey", query, MatchMode.ANYWHERE).ignoreCase(),
				Restrictions.like("name", query, MatchMode.ANYWHERE).ignoreCase()
		));
		criteria.add(Restrictions.ne("state", CustomerState.REMOVED));
		// Removes repeated root entities from the result list in memory.
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria;
	}

	/**
	 * Shared by getAllCustomers and getAllActiveCustomers; it applies the same deleted = -1
	 * condition as the HQL lookups above.
	 */
	private Criteria activeCustomersCriteria() {
		Criteria criteria = getSession().createCriteria(Customer.class, "customer");
		criteria.add(Restrictions.eq("deleted", -1L));
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria;
	}

	private Criteria filterCustomerCriteria(final String guid, final String name, final String lookupKey, final CustomerState state,
			final BigDecimal balance, final Operator operator) {
		Criteria criteria = getSession().createCriteria(Customer.class, "customer");
		// createAlias makes an inner join, so customers without a personalMoneyAccount never
		// appear, even when no balance filter is given. The alias is needed for the
		// personalAccount.balance conditions below.
		criteria.createAlias("customer.personalMoneyAccount", "personalAccount");
		if (StringUtils.isNotBlank(guid)) {
			criteria.add(Restrictions.like("guid", guid, MatchMode.ANYWHERE).ignoreCase());
		}
		if (StringUtils.isNotBlank(name)) {
			criteria.add(Restrictions.like("name", name, MatchMode.ANYWHERE).ignoreCase());
		}
		if (StringUtils.isNotBlank(lookupKey)) {
			criteria.add(Restrictions.like("lookupKey", lookupKey, MatchMode.ANYWHERE).ignoreCase());
		}
		if (state != null) {
			criteria.add(Restrictions.eq("state", state));
		}
		// If the caller passes state REMOVED, this condition contradicts the eq above and the
		// result is empty.
		criteria.add(Restrictions.ne("state", CustomerState.REMOVED));
		// Leaves out any customer whose guid equals the externalId of some SharedSubject.
		criteria.add(Subqueries.propertyNotIn("guid", sharedSubjects()));

		// The balance filter applies only when both balance and operator are given; a balance
		// alone or an operator alone is ignored.
		if (balance != null && operator != null) {
			switch (operator) {
				case EQUALS:
					criteria.add(Restrictions.eq("personalAccount.balance", balance));
					break;
				case GREATER_THAN:
					criteria.add(Restrictions.gt("personalAccount.balance", balance));
					break;
				case LESS_THAN:
					criteria.add(Restrictions.lt("personalAccount.balance", balance));
					break;
				// Reached only for Operator constants other than the three handled above.
				default:
					throw new IllegalStateException("Unknown operator: " + operator);
			}
		}

		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		return criteria;
	}

	/**
	 * An uncorrelated subquery listing every SharedSubject externalId, used by the NOT IN
	 * condition in filterCustomerCriteria.
	 */
	private DetachedCriteria sharedSubjects() {
		DetachedCriteria dc = DetachedCriteria.forClass(SharedSubject.class, "subject");
		dc.setProjection(Projections.property("externalId"));
		return dc;
	}

	/**
	 * Both date bounds are inclusive, so an event stamped exactly at toDate is kept.
	 */
	private Criteria filterCustomerReservationsCriteria(final Long customerId, final DateTime fromDate, final DateTime toDate) {
		Criteria criteria = getSession().createCriteria(MoneyReservationEvent.class);
		if (customerId != null) {
			criteria.add(Restrictions.eq("customer.id", customerId));
		}
		if (fromDate != null) {
			criteria.add(Restrictions.ge("date", fromDate));
		}
		if (toDate != null) {
			criteria.add(Restrictions.le("date", toDate));
		}
		return criteria;
	}

	private Criteria filterCustomerOpenTransactionsCriteria(final Long customerId, final DateTime fromDate, final DateTime toDate) {
		Criteria criteria = getSession().createCriteria(OpenTransaction.class);
		// SELECT fetch mode loads reservations in separate queries instead of joining them, so the
		// main query returns one row per transaction.
		criteria.setFetchMode("reservations", FetchMode.SELECT);
		if (customerId != null) {
			criteria.add(Restrictions.eq("customer.id", customerId));
		}
		if (fromDate != null) {
			criteria.add(Restrictions.ge("createdDate", fromDate));
		}
		if (toDate != null) {
			// toDate is exclusive here, so a transaction created exactly at toDate is left out.
			criteria.add(Restrictions.lt("createdDate", toDate));
		}
		return criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
	}

	private Criteria filterCustomerHistoryCriteria(final Long customerId, final Long merchantId, final DateTime fromDate, final DateTime toDate, List<CustomerMoneyAccountEventType> types,
			final BigDecimal fromAmount, final BigDecimal toAmount) {
		// Queries the AuditEvent base type; the type restriction below keeps only
		// CustomerMoneyAccountEventType values.
		Criteria criteria = getSession().createCriteria(AuditEvent.class);
		// Amount bounds are inclusive: with fromAmount 10 and toAmount 20, a balanceChange of 10
		// or 20 is kept but 20.01 is not.
		if (fromAmount != null) {
			criteria.add(Restrictions.ge("balanceChange", fromAmount));
		}
		if (toAmount != null) {
			criteria.add(Restrictions.le("balanceChange", toAmount));
		}
		if (fromDate != null) {
			criteria.add(Restrictions.ge("date", fromDate));
		}
		if (toDate != null) {
			// Using lt makes toDate exclusive, so back-to-back ranges [a,b) and [b,c) never both
			// count an event at b.
			criteria.add(Restrictions.lt("date", toDate));
		}
		// A null or empty types list means all types, so the IN list then holds every
		// CustomerMoneyAccountEventType value. Reassigning the parameter leaves the caller's list
		// untouched.
		if (types == null || types.isEmpty()) {
			types = Lists.newArrayList(CustomerMoneyAccountEventType.values());
		}
		criteria.add(Restrictions.in("type", types.toArray()));
		if (customerId != null) {
			criteria.add(Restrictions.eq("customer.id", customerId));
		}
		if (merchantId != null) {
			criteria.add(Restrictions.eq("merchantAccount.id", merchantId));
		}
		return criteria;
	}
}
