/*
 * Spring service that adds, on top of the inherited ProgressService behaviour, a transactional
 * lookup of the active refresh progress for one entitlement.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.web.progress.ProgressService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class EntitlementProgressService extends ProgressService {

    private EntitlementProgressDao progressDao;

    @Autowired
    public EntitlementProgressService(EntitlementProgressDao progressDao) {
        this.progressDao = progressDao;
    }

    /**
     * Pure delegation; an empty Optional means the DAO found no active record for that guid.
     */
    public Optional<RefreshEntitlementProgress> findActiveForEntitlement(String entitlementGuid) {
        return progressDao.findActiveForEntitlement(entitlementGuid);
    }

}
