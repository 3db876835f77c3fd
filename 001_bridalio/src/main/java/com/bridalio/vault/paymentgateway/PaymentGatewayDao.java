package com.bridalio.vault.paymentgateway;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserState;
import com.bridalio.vault.domain.Customer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

/**
 * Responsible for persisting payment gateway entities.
 */
@Repository
class PaymentGatewayDao extends AbstractDao {

    /**
     * Returns active payment gateways.
     * Do not forget to set LockMode to PESSIMISTIC_WRITE on lock of operations on these payment gateways.
     *
     * @param filter filter
     * @return filter result
     */
    FilterResult<PaymentGateway> getActivePaymentGateways(BaseFilter filter) {
        // The criteria is built twice, so the count query and the page query each start from a
        // fresh Criteria.
        return new FilterResult<>(count(activePaymentGatewayCriteria()), results(activePaymentGatewayCriteria(), filter), filter);
    }

    /**
     * Returns enabled payment gateways.
     * Do not forget that if you are going to do operations on these payment gateways, you have to set LockMode to PESSIMISTIC_WRITE.
     *
     * @return list of gateways
     */
    @SuppressWarnings("unchecked")
    List<PaymentGateway> getEnabledPaymentGateways() {
        // Sorted by name.
        return getSession()
                .createQuery("from PaymentGateway where state = :state order by name")
                .setParameter("state", ApiUserState.ENABLED)
                .list();
    }

    /**
     * Gets count of enabled payment gateways.
     *
     * @return number of enabled payment gateways.
     */
    int getEnabledPaymentGatewayCount() {
        Long count = (Long) getSession()
                .createQuery("select count(*) from PaymentGateway where state = :state")
                .setParameter("state", ApiUserState.ENABLED)
                .uniqueResult();
        // count(*) always yields a row, so count is never null. The Long is narrowed to int.
        return count.intValue();
    }

    /**
     * Gets payment gateway.
     *
     * @param paymentGatewayId PK of payment gateway
     * @return payment gateway
     */
    PaymentGateway getPaymentGateway(Long paymentGatewayId) {
        // Returns null when no row has this PK.
        return getSession().get(PaymentGateway.class, paymentGatewayId);
    }

    /**
     * Gets payment gateway with pessimistic write lock.
     * This will close any possibility of (transactional) update by any other thread which has tried to acquire write lock.
     *
     * @param paymentGatewayId PK of payment gateway
     * @return write locked payment gateway
     */
    PaymentGateway getWriteLockedPaymentGateway(long paymentGatewayId) {
        // The row lock lasts until the current transaction ends. Other transactions requesting the
        // same lock wait until then.
        return getSession().get(PaymentGateway.class, paymentGatewayId, new LockOptions(LockMode.PESSIMISTIC_WRITE));
    }

    @SuppressWarnings("unchecked")
    List<OpenDeposit> getPendingDepositsCreatedBefore(DateTime pointInTime) {
        // Only PENDING deposits created strictly before the given time.
        return getSession()
                .createQuery("from OpenDeposit where state = :state and createdDate < :pointInTime")
                .setParameter("state", PaymentState.PENDING)
                .setTimestamp("pointInTime", pointInTime.toDate())
                .list();

    }

    @SuppressWarnings("unchecked")
    List<OpenDeposit> getDepositsCreatedBefore(DateTime pointInTime) {
        // Deposits in any state created strictly before the given time.
        return getSession()
                .createQuery("from OpenDeposit where createdDate < :pointInTime")
                .setTimestamp("pointInTime", pointInTime.toDate())
                .list();

    }

    /**
     * Returns list of pending (in created and pending state) deposits for given account
     *
     * @param accountId ID of the  account
     * @return list of pending created deposits
     */
    @SuppressWarnings("unchecked")
    List<OpenDeposit> getPendingCreatedDeposits(Long accountId) {
        Criteria criteria = getSession().createCriteria(OpenDeposit.class);
        criteria.add(Restrictions.in("state", new PaymentState[] { PaymentState.PENDING, PaymentState.NEW }));
        // Joins the money account and matches it by PK.
        criteria.createCriteria("moneyAccount").add(Restrictions.idEq(accountId));
        return criteria.list();
    }

    /**
     * Returns open deposit by its internal identification.
     *
     * @param depositId deposit ID
     * @return deposit
     */
    OpenDeposit getOpenDeposit(String depositId) {
        // Null when no deposit matches. More than one match throws NonUniqueResultException.
        return (OpenDeposit) getSession()
                .createQuery("from OpenDeposit where depositId = :depositId")
                .setParameter("depositId", depositId)
                .uniqueResult();
    }

    /**
     * Returns open write locked deposit by its internal identification.
     *
     * @param depositId deposit ID
     * @return write locked deposit
     */
    OpenDeposit getWriteLockedOpenDeposit(String depositId) {
        // The query itself locks the matched row until the transaction ends.
        return (OpenDeposit) getSession()
                .createQuery("from OpenDeposit where depositId = :depositId")
                .setParameter("depositId", depositId)
                .setLockOptions(new LockOptions(LockMode.PESSIMISTIC_WRITE))
                .uniqueResult();
    }

    /**
     * Filters new and pending deposits. For given account name, gateway ID, deposit ID and transaction ID returns deposits with same properties.
     *
     * @param accountName name of the account
     * @param paymentGatewayId PK of payment gateway
     * @param depositId deposit ID
     * @param transactionId transaction ID
     * @param filter filter
     * @return filter result
     */
    FilterResult<OpenDeposit> filterCreatedAndPendingDeposits(String accountName, Long paymentGatewayId, String depositId, String transactionId,
            BaseFilter filter) {
        return new FilterResult<>(count(depositFilterCriteria(accountName, paymentGatewayId, depositId, transactionId)),
                results(depositFilterCriteria(accountName, paymentGatewayId, depositId, transactionId), filter), filter);
    }

    /**
     * Returns merchant account by PK.
     *
     * @param accountId PK of account
     * @return merchant account
     */
    ApiUser getMerchantAccount(long accountId) {
        return getSession().get(ApiUser.class, accountId);
    }

    /**
     * Finds customer by GUID
     *
     * @param customerGuid guid of customer
     * @return customer
     */
    Customer findCustomerByGuid(String customerGuid) {
        return (Customer) getSession()
                .createQuery("from Customer where guid = :guid and deleted = -1")
                .setString("guid", customerGuid)
                .uniqueResult();
    }

    /**
     * Null or blank arguments add no restriction. Text arguments match anywhere in the value, and
     * any '%' or '_' they contain act as LIKE wildcards. Only NEW and PENDING deposits are ever
     * returned.
     */
    private Criteria depositFilterCriteria(String accountName, Long paymentGatewayId, String depositId, String transactionId) {
        Criteria criteria = getSession().createCriteria(OpenDeposit.class);
        criteria.add(Restrictions.in("state", new PaymentState[] { PaymentState.PENDING, PaymentState.NEW }));
        if (StringUtils.isNotBlank(accountName)) {
            criteria.createCriteria("moneyAccount").add(Restrictions.like("name", accountName, MatchMode.ANYWHERE));
        }
        if (paymentGatewayId != null) {
            criteria.createCriteria("paymentGateway").add(Restrictions.idEq(paymentGatewayId));
            // The eager instances collection would otherwise be join-fetched, repeating each
            // deposit row once per instance and distorting paging and counts. Loading it with a
            // separate select avoids that.
            criteria.setFetchMode("paymentGateway.instances", FetchMode.SELECT);
        }
        if (StringUtils.isNotBlank(depositId)) {
            criteria.add(Restrictions.like("depositId", depositId, MatchMode.ANYWHERE));
        }
        if (StringUtils.isNotBlank(transactionId)) {
            criteria.add(Restrictions.like("transactionId", transactionId, MatchMode.ANYWHERE));
        }
        return criteria;
    }

    private Criteria activePaymentGatewayCriteria() {
        Criteria criteria = getSession().createCriteria(PaymentGateway.class);
        // Keeps ENABLED and DISABLED gateways and excludes REMOVED ones.
        criteria.add(Restrictions.ne("state", ApiUserState.REMOVED));
        // Same as in depositFilterCriteria: a separate select keeps one row per gateway for paging
        // and counting.
        criteria.setFetchMode("instances", FetchMode.SELECT);
        return criteria;
    }
}
