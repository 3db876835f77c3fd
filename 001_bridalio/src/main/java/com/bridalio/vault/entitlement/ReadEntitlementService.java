/*
 * Read access to entitlements and their mappings, delegating each query to EntitlementDao inside a
 * transaction. getEntitlement is the one method with its own logic: it turns a missing entitlement
 * into EntityNotFoundException and loads the subtype's lazy collections before returning, so
 * callers can read recharges or quotas after the transaction ends.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;

import java.util.List;
import java.util.Optional;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class ReadEntitlementService {

    private final EntitlementDao entitlementDao;

    @Autowired
    ReadEntitlementService(EntitlementDao entitlementDao) {
        this.entitlementDao = entitlementDao;
    }

    /**
     * Read-only transaction; a null from the DAO becomes EntityNotFoundException carrying
     * ENTITLEMENT_NOT_FOUND and the guid.
     */
    @Transactional(readOnly = true)
    Entitlement getEntitlement(String entitlementGuid) {
        Entitlement entitlement = Optional.ofNullable(entitlementDao.findEntitlement(entitlementGuid))
                .orElseThrow(() -> new EntityNotFoundException("Entitlement for guid [%s] does not exist",
                        ErrorMessageKey.ENTITLEMENT_NOT_FOUND, entitlementGuid));

        // Hibernate.initialize forces the lazy recharges or quotas to load now; without it,
        // touching them outside this transaction could fail with a lazy-initialization error.
        if (entitlement instanceof PaymentEntitlement)
            Hibernate.initialize(((PaymentEntitlement) entitlement).getRecharges());

        if (entitlement instanceof QuotaEntitlement)
            Hibernate.initialize(((QuotaEntitlement) entitlement).getQuotas());

        return entitlement;
    }

    EntitlementMapping getDefaultEntitlement() {
        return entitlementDao.getDefaultEntitlementMapping();
    }

    List<EntitlementMapping> findEntitlementMappings(Entitlement entitlement) {
        return entitlementDao.getEntitlementMappings(entitlement);
    }

    FilterResult<Entitlement> getEntitlements(String summary, EntitlementType type, List<String> mappingValues,
            List<EntitlementMappingType> mappingTypes, BaseFilter filter) {
        return entitlementDao.getEntitlements(summary, type, mappingValues, mappingTypes, filter);
    }

    FilterResult<Entitlement> suggestEntitlements(String query, BaseFilter filter) {
        return entitlementDao.suggestEntitlements(query, filter);
    }

    /**
     * Takes the target type of any one mapping, so it only fits entitlements whose mappings share
     * a type; with no mappings it returns null.
     */
    EntitlementTargetType getTargetTypeForEntitlement(Entitlement entitlement) {
        return findEntitlementMappings(entitlement).stream()
                .map(EntitlementMapping::getTargetType)
                .findAny()
                .orElse(null);
    }

}
