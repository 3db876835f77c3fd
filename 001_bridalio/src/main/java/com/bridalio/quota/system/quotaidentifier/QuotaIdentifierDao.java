/*
 * Data access for QuotaIdentifier entities through the session from AbstractDao, offering an HQL
 * lookup by names and a filtered listing.
 */
package com.bridalio.quota.system.quotaidentifier;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
class QuotaIdentifierDao extends AbstractDao {

    /**
     * Names without a stored row are simply absent from the result, which is how the service
     * detects unknown names.
     */
    List<QuotaIdentifier> findByNames(Collection<String> names) {
        return getSession().createQuery("from QuotaIdentifier where name in (:names)", QuotaIdentifier.class)
                .setParameterList("names", names)
                .list();
    }

    FilterResult<QuotaIdentifier> filter(BaseFilter filter) {
        // The count uses fresh Criteria with no restriction, while only the results and the
        // FilterResult receive the filter.
        return new FilterResult<>(
                count(getSession().createCriteria(QuotaIdentifier.class)),
                results(getSession().createCriteria(QuotaIdentifier.class), filter),
                filter);
    }
}
