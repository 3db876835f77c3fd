package com.bridalio.quota.system.quotaidentifier;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.shared.Identifier;

import java.util.Set;

public interface QuotaIdentifierService {

    /**
     * Finds the stored quota identifiers of the given names.
     *
     * @param identifiers identifiers to convert
     * @return the stored quota identifiers; fails when some of the names is not a stored identifier
     */
    Set<QuotaIdentifier> convertToQuotaIdentifiers(Set<Identifier> identifiers);

    /**
     * Retrieves filtered result of quota identifiers.
     *
     * @param filter filter used for filtering result and ordering, may be null
     * @return filter result of quota identifiers
     */
    FilterResult<QuotaIdentifier> filter(BaseFilter filter);
}
