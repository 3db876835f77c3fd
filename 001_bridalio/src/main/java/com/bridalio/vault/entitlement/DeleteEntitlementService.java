/*
 * Deletes an entitlement after detaching everything that points at it. The entitlement and its
 * mappings are read through ReadEntitlementService. When mappings exist, their users are moved to
 * the default entitlement mapping, subjects keyed by the group mapping values are removed, and the
 * mapping rows are deleted by id. Only then is the entitlement itself deleted and flushed.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.vault.subject.SubjectAdministrationService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class DeleteEntitlementService {

    /**
     * Messages from this class are logged under the EntitlementManagementServiceImpl category, not
     * this class's own name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementManagementServiceImpl.class);

    private final ReadEntitlementService readEntitlementService;
    private final EntitlementDao entitlementDao;
    private final SubjectAdministrationService subjectAdministrationService;

    @Autowired
    DeleteEntitlementService(final ReadEntitlementService readEntitlementService, final EntitlementDao entitlementDao,
            final SubjectAdministrationService subjectAdministrationService) {
        this.readEntitlementService = readEntitlementService;
        this.entitlementDao = entitlementDao;
        this.subjectAdministrationService = subjectAdministrationService;
    }

    void deleteEntitlement(final String entitlementGuid) {
        // The entitlement is resolved by GUID first, and its mappings are looked up from that
        // entity.
        Entitlement entitlement = readEntitlementService.getEntitlement(entitlementGuid);
        List<EntitlementMapping> oldMappings = readEntitlementService.findEntitlementMappings(entitlement);

        deleteWholeEntitlement(entitlement, oldMappings);
    }

    private void deleteWholeEntitlement(final Entitlement entitlement, final List<EntitlementMapping> mappings) {
        LOGGER.info("Attempting to delete entitlement [{}]", entitlement.getGuid());

        // Mapping relations are cleared before the delete, so no mapping row still refers to the
        // entitlement when it is removed.
        removeEntitlementMappingRelations(mappings);
        entitlementDao.delete(entitlement);
        entitlementDao.flush();

        LOGGER.info("Entitlement [{}] has been deleted.", entitlement.getGuid());
    }

    private void removeEntitlementMappingRelations(final List<EntitlementMapping> mappings) {
        // With no mappings, the default mapping lookup, subject removal and mapping delete are all
        // skipped.
        if (!mappings.isEmpty()) {
            // Users are moved to the default mapping before the mapping rows are deleted, so their
            // reassignment can still use the old mappings.
            mapUsersToDefaultEntitlement(mappings);
            removeSharedSubjects(getSharedEntitlementMappingValues(mappings));
            removeEntitlementMappings(mappings);
        }
    }

    private void mapUsersToDefaultEntitlement(final List<EntitlementMapping> mappings) {
        EntitlementMapping defaultEntitlementMapping = entitlementDao.getDefaultEntitlementMapping();
        entitlementDao.changeUserEntitlementMapping(defaultEntitlementMapping, mappings);
    }

    private List<String> getSharedEntitlementMappingValues(final List<EntitlementMapping> entitlementMappings) {
        // Selects every GROUP-type mapping, whatever its target type, so personal group mappings
        // contribute values too.
        return entitlementMappings.stream()
                .filter(mapping -> mapping.getType() == EntitlementMappingType.GROUP)
                .map(EntitlementMapping::getValue)
                .collect(Collectors.toList());
    }

    private void removeSharedSubjects(final List<String> externalIds) {
        subjectAdministrationService.removeSharedSubjects(externalIds);
    }

    private void removeEntitlementMappings(final List<EntitlementMapping> entitlementMappings) {
        List<Long> entitlementMappingIds = entitlementMappings.stream()
                .map(EntitlementMapping::getId)
                .collect(Collectors.toList());

        // Rows are deleted in one call using the ids collected above.
        entitlementDao.deleteEntitlementMappings(entitlementMappingIds);
        LOGGER.info("Deleted entitlement mappings for ids:'{}'", entitlementMappingIds);
    }
}
