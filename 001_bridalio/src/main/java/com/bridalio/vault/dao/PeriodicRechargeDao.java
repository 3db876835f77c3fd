/*
 * Declares the persistence operations for periodic recharges on top of BaseDao. These fetch
 * recharges by id, name, state, customer or merchant, and return filtered pages of recharges and
 * of the customers assigned to one. Others assign or unassign customers by lists of ids. Operator
 * is one of EQUALS, GREATER_THAN or LESS_THAN and is passed with the balance to
 * getAssignedCustomers.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.domain.recharge.RechargeState;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface PeriodicRechargeDao extends BaseDao {

    List<PeriodicRecharge> getPeriodicRecharges(Collection<Long> periodicRechargeIds);

    /**
     * Returns ids only, which getPeriodicRecharges can turn into entities.
     */
    List<Long> getMoneyAccountPeriodicRechargeIds(Long moneyAccountId);

    PeriodicRecharge getWriteLockedRecharge(Long rechargeId);

    FilterResult<PeriodicRecharge> getRechargesByFilter(String customerGuid, RechargeState rechargeState, BaseFilter filter);

    List<PeriodicRecharge> getAllRecharges();

    List<PeriodicRecharge> getRechargesByState(RechargeState state);

    PeriodicRecharge getRechargeByName(String name);

    List<Long> getAssignedCustomerIdsLocked(String rechargeName);

    PeriodicRecharge getRecharge(Long rechargeId);

    List<PeriodicRecharge> getPeriodicRechargesForCustomerId(Long customerId);

    PeriodicRecharge getPeriodicRechargeWithAccounts(Long rechargeId);

    FilterResult<Customer> getAssignedCustomers(PeriodicRecharge recharge, String name, CustomerState state, BigDecimal balance,
                                                Operator operator, BaseFilter filter);

    /**
     * The customers returned here are beans filled field by field, so any field the query does not
     * select keeps its initializer, such as deleted at -1 and empty collections.
     */
    FilterResult<Customer> getPartiallyInitializedCustomersAssignedTo(PeriodicRecharge recharge, BaseFilter filter);

    List<PeriodicRecharge> getRechargesByMerchant(Long merchantAccountId);

    void assignCustomers(Long rechargeId, List<Long> customerIds);

    /**
     * Takes the same arguments as assignCustomers: a recharge id and the ids of the customers to
     * detach from it.
     */
    void unassignCustomersFromRecharge(Long rechargeId, List<Long> customerIds);

    FilterResult<PeriodicRecharge> periodicRechargesSuggestionFilter(String query, BaseFilter filter);

    long countOfAssignedEntitlements(PeriodicRecharge recharge);
}
