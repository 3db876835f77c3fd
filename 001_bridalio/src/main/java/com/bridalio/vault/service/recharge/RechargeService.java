/*
 * Looks up periodic recharges by id and disables or deletes every recharge of one merchant through
 * PeriodicRechargeDao. The class-level @Transactional runs each public method in one transaction.
 * Under Spring's default rollback rules, a runtime exception partway through a merchant's
 * recharges therefore undoes the changes already made.
 */
package com.bridalio.vault.service.recharge;

import com.bridalio.vault.dao.PeriodicRechargeDao;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The periodic recharges as the entitlements and API users use them.
 */
@Service
@Transactional
public class RechargeService {

    @Autowired
    private PeriodicRechargeDao periodicRechargeDao;

    public List<PeriodicRecharge> getPeriodicRecharges(List<Long> periodicRechargeIds) {
        return periodicRechargeDao.getPeriodicRecharges(periodicRechargeIds);
    }

    public void disableRechargesForMerchant(long merchantAccountId) {
        for (PeriodicRecharge recharge : periodicRechargeDao.getRechargesByMerchant(merchantAccountId)) {
            // The change is made on the loaded object and then written back with update, one DAO
            // call per recharge.
            recharge.disable();
            periodicRechargeDao.update(recharge);
        }
    }

    public void deleteRechargesForMerchant(long merchantAccountId) {
        for (PeriodicRecharge recharge : periodicRechargeDao.getRechargesByMerchant(merchantAccountId)) {
            // Assigned customers are looked up by the recharge's name but unassigned by its id; an
            // empty list skips the unassign call.
            List<Long> customerIds = periodicRechargeDao.getAssignedCustomerIdsLocked(recharge.getName());
            if (!customerIds.isEmpty()) {
                periodicRechargeDao.unassignCustomersFromRecharge(recharge.getId(), customerIds);
            }
            // The recharge itself is deleted only after its customer assignments have been
            // removed.
            periodicRechargeDao.delete(recharge);
        }
    }
}
