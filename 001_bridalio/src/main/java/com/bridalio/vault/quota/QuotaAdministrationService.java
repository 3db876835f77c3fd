package com.bridalio.vault.quota;

import java.util.List;

public interface QuotaAdministrationService {

    /**
     * Retrieves a quota by its GUID.
     *
     * @param quotaGuid quota identifier
     * @return quota with given GUID
     * @throws com.bridalio.quota.shared.exception.EntityNotFoundException if quota with given GUID does not exist
     */
    Quota findQuotaByGuid(String quotaGuid);

    /**
     * Retrieves quotas by their GUIDs.
     *
     * @param quotaGuids quota identifiers
     * @return quotas with given GUIDs
     */
    List<Quota> findQuotasByGuids(List<String> quotaGuids);
}
