/*
 * Resolves identifier names to stored QuotaIdentifier entities in one query and rejects the whole
 * call with IllegalInputException if any name is unknown; filtering is delegated to the DAO. Each
 * call runs in a transaction.
 */
package com.bridalio.quota.system.quotaidentifier;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.shared.Identifier;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.quota.shared.exception.ErrorMessageKey;
import com.bridalio.quota.shared.exception.IllegalInputException;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class QuotaIdentifierServiceImpl implements QuotaIdentifierService {

    @Autowired
    private QuotaIdentifierDao quotaIdentifierDao;

    @Override
    public Set<QuotaIdentifier> convertToQuotaIdentifiers(Set<Identifier> identifiers) {
        Set<String> names = IdentifierUtil.toStringIdentifiers(identifiers);
        // An empty request returns an empty set without querying, which also keeps the in-list
        // from being empty.
        if (names.isEmpty()) {
            return new HashSet<>();
        }

        // QuotaIdentifier equality is by name, so rows sharing a name collapse into one element.
        Set<QuotaIdentifier> quotaIdentifiers = new HashSet<>(quotaIdentifierDao.findByNames(names));

        // Example: names {a, b, c} with stored rows a and c leave {b}, which is reported in the
        // exception.
        Set<String> unknownNames = new HashSet<>(names);
        unknownNames.removeAll(IdentifierUtil.toStringIdentifiers(quotaIdentifiers));
        if (!unknownNames.isEmpty()) {
            throw new IllegalInputException("Identifiers '%s' are not quota identifiers.",
                    ErrorMessageKey.INVALID_QUOTA_IDENTIFIERS, unknownNames);
        }

        return quotaIdentifiers;
    }

    @Override
    public FilterResult<QuotaIdentifier> filter(BaseFilter filter) {
        return quotaIdentifierDao.filter(filter);
    }
}
