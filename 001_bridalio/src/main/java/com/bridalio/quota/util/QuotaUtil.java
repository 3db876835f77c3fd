package com.bridalio.quota.util;

import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.shared.Identifier;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.vault.quota.Quota;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public final class QuotaUtil {

    private QuotaUtil() {
    }

    /**
     * The quotas of the subject that apply to the identifiers: those whose identifiers are all among them.
     */
    public static Set<Quota> findMatching(final QuotaSubject quotaSubject, final Set<? extends Identifier> identifiers) {
        Collection<String> requested = IdentifierUtil.toStringIdentifiers(identifiers);
        return quotaSubject.getQuotas().stream()
                .filter(quota -> requested.containsAll(IdentifierUtil.toStringIdentifiers(quota.getIdentifiers())))
                .collect(Collectors.toSet());
    }
}
