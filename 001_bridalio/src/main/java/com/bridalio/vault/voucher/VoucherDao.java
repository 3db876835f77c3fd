/*
 * Looks up vouchers, customers, cash desks and cash desk operators through the Hibernate session
 * that AbstractDao supplies, and moves overdue vouchers to the expired state in one bulk update;
 * each method works inside whatever session and transaction the caller has open.
 */
package com.bridalio.vault.voucher;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.util.DateUtil;

import org.springframework.stereotype.Repository;

/**
 * Responsible for persisting vouchers.
 */
@Repository
class VoucherDao extends AbstractDao {

    /**
     * uniqueResult gives null when no voucher has the code and throws when more than one does.
     */
    Voucher findByCode(String code) {
        return (Voucher) getSession()
                .createQuery("from Voucher where code = :code")
                .setString("code", code)
                .uniqueResult();
    }

    /**
     * A bulk HQL update writes straight to the database, so Voucher objects already loaded in this
     * session keep their old state; only NEW vouchers whose expirationDate lies before the current
     * UTC time change.
     */
    void expireVouchers() {
        getSession()
                .createQuery("update Voucher set state = :expiredState where state = :newState and expirationDate < :now")
                .setParameter("expiredState", VoucherState.EXPIRED)
                .setParameter("newState", VoucherState.NEW)
                .setParameter("now", DateUtil.nowUtc())
                .executeUpdate();
    }

    Customer findCustomerById(Long customerId) {
        return getSession().get(Customer.class, customerId);
    }

    /**
     * Only a customer whose deleted column holds -1 matches; null when none does.
     */
    Customer findCustomerByGuid(String customerGuid) {
        return (Customer) getSession()
                .createQuery("from Customer where guid = :guid and deleted = -1")
                .setString("guid", customerGuid)
                .uniqueResult();
    }

    CashDesk findCashDeskById(Long cashDeskId) {
        return getSession().get(CashDesk.class, cashDeskId);
    }

    CashDeskOperator findCashDeskOperatorByExternalId(String externalId) {
        return (CashDeskOperator) getSession()
                .createQuery("from CashDeskOperator where externalId = :externalId")
                .setString("externalId", externalId)
                .uniqueResult();
    }
}
