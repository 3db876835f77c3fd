/*
 * Reads and changes periodic recharges and their links to customers through the Hibernate session
 * from AbstractDao. Single lookups use HQL, filterable lists use Criteria, and bulk link changes
 * use native SQL on the customer_recharges join table. Each paged method calls a private builder
 * twice to get two fresh Criteria. It passes one to count and the other, with the BaseFilter, to
 * results, then wraps both in a FilterResult. getWriteLockedRecharge and
 * getAssignedCustomerIdsLocked take database row locks that last until the surrounding transaction
 * ends.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.domain.recharge.RechargeState;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultPeriodicRechargeDao extends AbstractDao implements PeriodicRechargeDao
{

    @Override
    public List<PeriodicRecharge> getPeriodicRecharges( Collection<Long> periodicRechargeIds )
    {
        // Returns early without running a query, because an IN clause with no values is not valid
        // SQL.
        if ( periodicRechargeIds == null || periodicRechargeIds.isEmpty() )
        {
            return Collections.emptyList();
        }
        return getSession().createQuery( "from PeriodicRecharge where id in (:ids)" ).setParameterList( "ids",
                        periodicRechargeIds ).list();
    }

    @Override
    public List<Long> getMoneyAccountPeriodicRechargeIds( Long moneyAccountId )
    {
        // Cross-joins recharges with the one account and keeps the pairs where the account is in
        // the recharge's moneyAccounts collection, so the result holds the ids of every recharge
        // that includes it, or is empty.
        return getSession().createQuery(
                        "select recharge.id from PeriodicRecharge as recharge, MoneyAccountBean as account where account.id = :moneyAccountId and account in elements(recharge.moneyAccounts)" ).setLong(
                        "moneyAccountId", moneyAccountId ).list();
    }

    @Override
    public PeriodicRecharge getWriteLockedRecharge( Long rechargeId )
    {
        // PESSIMISTIC_WRITE makes the select lock the row against other writers until the
        // transaction ends; like any Session.get, it returns null when no row has that id.
        return getSession().get( PeriodicRecharge.class, rechargeId,
                        new LockOptions( LockMode.PESSIMISTIC_WRITE ) );
    }

    @Override
    public FilterResult<PeriodicRecharge> getRechargesByFilter( String customerGuid, RechargeState rechargeState, BaseFilter filter )
    {
        // Only the results query gets DISTINCT_ROOT_ENTITY: when a customer guid is given, the
        // join to customers can return one row per matching customer, and the transformer folds
        // those rows back into one recharge each.
        return new FilterResult<PeriodicRecharge>( count( rechargesCriteria( customerGuid, rechargeState ) ),
                        results( rechargesCriteria( customerGuid, rechargeState ).setResultTransformer(
                                        Criteria.DISTINCT_ROOT_ENTITY ), filter ), filter );
    }

    @Override
    public List<PeriodicRecharge> getAllRecharges()
    {
        // Passing null for both arguments adds no state restriction and no customer join, so every
        // recharge is returned.
        return rechargesCriteria( null, null ).setResultTransformer( Criteria.DISTINCT_ROOT_ENTITY ).list();
    }

    @Override
    public List<PeriodicRecharge> getRechargesByState( RechargeState state )
    {
        // A null state adds no restriction, so this then returns all recharges.
        return rechargesStateCriteria( state ).setResultTransformer( Criteria.DISTINCT_ROOT_ENTITY ).list();
    }

    @Override
    public PeriodicRecharge getRechargeByName( String name )
    {
        // uniqueResult gives null when no recharge has the name and throws if more than one does.
        return (PeriodicRecharge) getSession().createQuery( "from PeriodicRecharge where name = :name" ).setString(
                        "name", name ).uniqueResult();
    }

    @Override
    public List<Long> getAssignedCustomerIdsLocked( String rechargeName )
    {
        // LockOptions.UPGRADE locks the selected rows for update, so the returned ids stay stable
        // until the transaction ends.
        return getSession().createQuery(
                        "select c.id from Customer c inner join c.periodicRecharges as recharge where recharge.name = :rechargeName" ).setParameter(
                        "rechargeName", rechargeName ).setLockOptions( LockOptions.UPGRADE ).list();
    }

    @Override
    public PeriodicRecharge getRecharge( Long rechargeId )
    {
        // Unlike getWriteLockedRecharge, this takes no lock and returns null for an unknown id.
        return getSession().get( PeriodicRecharge.class, rechargeId );
    }

    /**
     * Matches customers contained in recharge.customers and sorts the recharges by name.
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public List<PeriodicRecharge> getPeriodicRechargesForCustomerId( Long customerId )
    {
        // @formatter:off
		return getSession().createQuery( 
			"select recharge from PeriodicRecharge as recharge, Customer as customer " +
			"where customer.id = :customerId and customer in elements(recharge.customers) order by recharge.name" )
				.setLong( "customerId", customerId )
				.list();
		// @formatter:on
    }

    @Override
    public PeriodicRecharge getPeriodicRechargeWithAccounts( Long rechargeId )
    {
		// The left join fetch loads the customers in the same query, so they are usable without
		// further lazy loading; the left join still returns a recharge that has no customers, and
		// null is returned for an unknown id.
		return (PeriodicRecharge) getSession()
				.createQuery( "from PeriodicRecharge recharge left join fetch recharge.customers where recharge.id = :rechargeId" )
				.setLong( "rechargeId", rechargeId )
				.uniqueResult();
    }

    @Override
    public FilterResult<Customer> getAssignedCustomers( PeriodicRecharge recharge, String name, CustomerState state,
                    BigDecimal balance, Operator operator, BaseFilter filter )
    {
        // The count comes from its own criteria without the filter, so it gives the total number
        // of matches, while the results are limited by the filter.
        final int count = count( assignedCustomersCriteria( recharge, name, state, balance, operator ) );
        final List<Customer> results = results( assignedCustomersCriteria( recharge, name, state, balance, operator ), filter );
        return new FilterResult<Customer>( count, results, filter );
    }

    @Override
    public FilterResult<Customer> getPartiallyInitializedCustomersAssignedTo( PeriodicRecharge recharge,
                    BaseFilter filter )
    {
        // The results are new Customer objects with only guid, name and lookupKey set (see
        // partiallyInitializedCustomersCriteria); other fields keep their defaults.
        final int count = count( partiallyInitializedCustomersCriteria( recharge ) );
        final List<Customer> results = results( partiallyInitializedCustomersCriteria( recharge ), filter );

        return new FilterResult<Customer>( count, results, filter );
    }

    @Override
    public List<PeriodicRecharge> getRechargesByMerchant( Long merchantAccountId )
    {
        return getSession().createQuery( "from PeriodicRecharge pr where merchant.id = :merchantId" ).setLong(
                        "merchantId", merchantAccountId ).list();
    }

    @Override
    public void assignCustomers( final Long rechargeId, final List<Long> customerIds )
    {
		// The insert selects ids from Customer, so ids with no customer row are skipped, and NOT
		// EXISTS skips pairs already linked; calling this twice with the same ids adds no
		// duplicate rows. Because the SQL bypasses the session, customer collections already
		// loaded in it do not show the new links.
		Query query = getSession().createSQLQuery( 
				"INSERT INTO customer_recharges" +
				"	(periodic_recharge_id, customer_id)" +
				"	SELECT :rechargeId, id FROM Customer c WHERE id IN :customerIds AND NOT EXISTS ( " +
				"		SELECT 1 FROM customer_recharges WHERE customer_id = c.id AND periodic_recharge_id = :rechargeId )" );
		
		query
			.setParameterList( "customerIds", customerIds )
			.setLong( "rechargeId", rechargeId );
		
		query.executeUpdate();
    }

    @Override
    public void unassignCustomersFromRecharge( Long rechargeId, List<Long> customerIds )
    {
		// Deletes only links of this recharge; ids that are not linked are ignored. Loaded
		// collections in the session are not updated.
		Query query = getSession().createSQLQuery( "DELETE FROM customer_recharges WHERE periodic_recharge_id = :rechargeId AND customer_id IN :customerIds" )
			.setLong( "rechargeId", rechargeId )
			.setParameterList( "customerIds", customerIds );
		
		query.executeUpdate();
    }

    @Override
    public FilterResult<PeriodicRecharge> periodicRechargesSuggestionFilter( String query, BaseFilter filter )
    {
        return new FilterResult<PeriodicRecharge>( count( suggestRechargeCriteria( query ) ), results(
                        suggestRechargeCriteria( query ), filter ), filter );
    }

    @Override
    public long countOfAssignedEntitlements( PeriodicRecharge recharge )
    {
        // HQL count returns a Long, which the cast unboxes; it counts entitlements whose recharges
        // collection contains this recharge.
        return (long) getSession().createQuery(
                        "select count(e) from PaymentEntitlement e where :recharge in elements(e.recharges)" ).setParameter(
                        "recharge", recharge ).uniqueResult();
    }

    private Criteria suggestRechargeCriteria( String query )
    {
        final Criteria criteria = getSession().createCriteria( PeriodicRecharge.class );
        // MatchMode.ANYWHERE wraps the text in wildcards and ignoreCase compares without case, so
        // for example "mon" matches "Monthly".
        criteria.add( Restrictions.like( "name", query, MatchMode.ANYWHERE ).ignoreCase() );
        criteria.setResultTransformer( Criteria.DISTINCT_ROOT_ENTITY );
        return criteria;
    }

    private Criteria assignedCustomersCriteria( PeriodicRecharge recharge, String name, CustomerState state,
                    BigDecimal balance, Operator operator )
    {
        final Criteria criteria = getSession().createCriteria( Customer.class, "customer" );
        // Limits customers to the ids linked to the recharge. createAlias uses an inner join, so
        // customers without a personal money account are left out.
        criteria.add( Subqueries.propertyIn( "customer.id", getCustomersIds( recharge ) ) );
        criteria.createAlias( "customer.personalMoneyAccount", "personalAccount" );

        if ( StringUtils.isNotBlank( name ) )
        {
            criteria.add( Restrictions.like( "customer.name", "%" + name + "%" ).ignoreCase() );
        }
        if ( state != null )
        {
            criteria.add( Restrictions.eq( "customer.state", state ) );
        }
        // REMOVED customers are always excluded, so passing state REMOVED asks for state = REMOVED
        // and state <> REMOVED at once and returns no rows.
        criteria.add( Restrictions.ne( "customer.state", CustomerState.REMOVED ) );

        // The balance test applies only when both balance and operator are given; for example,
        // balance 10 with GREATER_THAN keeps customers whose personal account balance is above 10.
        if ( balance != null && operator != null )
        {
            switch ( operator )
            {
                case GREATER_THAN:
                    criteria.add( Restrictions.gt( "personalAccount.balance", balance ) );
                    break;
                case EQUALS:
                    criteria.add( Restrictions.eq( "personalAccount.balance", balance ) );
                    break;
                case LESS_THAN:
                    criteria.add( Restrictions.lt( "personalAccount.balance", balance ) );
                    break;
                default:
                    // Reached for any operator value without a case above.
                    throw new IllegalStateException( "Unknown operator: " + operator );
            }
        }
        return criteria;
    }

    private DetachedCriteria getCustomersIds( PeriodicRecharge recharge )
    {
        // Builds a subquery that selects the ids of the customers linked to the given recharge;
        // the recharge must be non-null.
        final DetachedCriteria dc = DetachedCriteria.forClass( PeriodicRecharge.class, "periodicRecharge" );
        dc.createAlias( "periodicRecharge.customers", "customers" );
        dc.setProjection( Projections.property( "customers.id" ) );
        dc.add( Restrictions.eq( "periodicRecharge.id", recharge.getId() ) );
        return dc;
    }

    private Criteria partiallyInitializedCustomersCriteria( PeriodicRecharge recharge )
    {
        final Criteria criteria = getSession().createCriteria( Customer.class, "customer" );
        criteria.add( Subqueries.propertyIn( "customer.id", getCustomersIds( recharge ) ) );

        // Selects only three columns, each with an alias. aliasToBean then creates Customer
        // objects and sets the property named by each alias, so the aliases must match Customer
        // property names.
        final ProjectionList list = Projections.projectionList();
        list.add( Projections.property( "customer.guid" ), "guid" );
        list.add( Projections.property( "customer.name" ), "name" );
        list.add( Projections.property( "customer.lookupKey" ), "lookupKey" );
        criteria.setProjection( list );
        criteria.setResultTransformer( Transformers.aliasToBean( Customer.class ) );

        return criteria;
    }

    private Criteria rechargesStateCriteria( RechargeState state )
    {
        final Criteria criteria = getSession().createCriteria( PeriodicRecharge.class );
        if ( state != null )
        {
            criteria.add( Restrictions.eq( "state", state ) );
        }
        return criteria;
    }

    private Criteria rechargesCriteria( String customerGuid, RechargeState rechargeState )
    {
        final Criteria criteria = getSession().createCriteria( PeriodicRecharge.class );
        if ( rechargeState != null )
        {
            criteria.add( Restrictions.eq( "state", rechargeState ) );
        }
        // A blank or null guid skips the customer join entirely; otherwise an inner join keeps
        // only recharges linked to the customer with that guid.
        if ( StringUtils.isNotBlank( customerGuid ) )
        {
            criteria.createCriteria( "customers", "customer" ).add(
                            Restrictions.eq( "customer.guid", customerGuid ) );
        }

        return criteria;
    }
}
