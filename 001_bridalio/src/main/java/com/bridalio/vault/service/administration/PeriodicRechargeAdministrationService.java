/*
 * Transactional layer over PeriodicRechargeDao for the administration side: it lists all recharges
 * or one customer's recharges, fetches a single recharge with an id check, and assigns customers
 * to a recharge.
 */
package com.bridalio.vault.service.administration;

import com.bridalio.vault.dao.PeriodicRechargeDao;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.util.Validate;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The periodic recharges as the administration screens use them.
 */
@Service
@Transactional
public class PeriodicRechargeAdministrationService {

    @Autowired
    private PeriodicRechargeDao periodicRechargeDao;

    public List<PeriodicRecharge> getAllPeriodicRecharges() {
        return periodicRechargeDao.getAllRecharges();
    }

    public List<PeriodicRecharge> getPeriodicRechargesForCustomerId(Long customerId) {
        return periodicRechargeDao.getPeriodicRechargesForCustomerId(customerId);
    }

    public PeriodicRecharge getPeriodicRecharge(Long rechargeId) {
        PeriodicRecharge recharge = periodicRechargeDao.getRecharge(rechargeId);
        // An unknown id is reported with INVALID_RECHARGE_ID, and the id is formatted into the
        // message.
        Validate.notNull(recharge, ErrorMessageKey.INVALID_RECHARGE_ID, "Invalid periodic recharge id [%d]", rechargeId);
        return recharge;
    }

    public void assignCustomersToPeriodicRecharge(PeriodicRecharge recharge, List<Long> customerIds) {
        // Only the recharge's id is passed on, so the recharge must already have been persisted;
        // the customer ids go to the DAO as given.
        periodicRechargeDao.assignCustomers(recharge.getId(), customerIds);
    }
}
