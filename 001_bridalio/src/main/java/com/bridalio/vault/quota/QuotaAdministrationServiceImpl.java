/*
 * Spring service that answers quota lookups through QuotaDao; the class-level annotation wraps
 * each public method in a transaction.
 */
package com.bridalio.vault.quota;

import com.bridalio.quota.shared.exception.EntityNotFoundException;
import com.bridalio.quota.shared.exception.ErrorMessageKey;
import com.bridalio.quota.util.Validate;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class QuotaAdministrationServiceImpl implements QuotaAdministrationService {

    @Autowired
    private QuotaDao quotaDao;

    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Quota findQuotaByGuid(String quotaGuid) {
        Validate.notBlank(quotaGuid, "quotaGuid cannot be empty");
        Quota quota = quotaDao.findByGuid(quotaGuid);
        if (quota == null) {
            throw new EntityNotFoundException("Quota for guid [%s] not found", ErrorMessageKey.INVALID_QUOTA_GUID,
                    quotaGuid);
        }
        return quota;
    }

    @Override
    public List<Quota> findQuotasByGuids(List<String> quotaGuids) {
        // Passes the list through unchanged: QuotaDao returns an empty list for null or empty
        // input, and unknown GUIDs are simply absent from the result.
        return quotaDao.findByGuids(quotaGuids);
    }
}
