/*
 * Turns one page of an entitlement FilterResult into items for a suggestion widget, mapping each
 * entitlement when the object is constructed.
 */
package com.bridalio.vault.web.admin.manage.entitlement.suggestion;

import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementType;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The entitlements matching a query, as JSON for a suggestion field: one page of items and whether more follow.
 */
public class EntitlementSuggestion {

    private final List<Item> results;
    private final boolean more;

    public EntitlementSuggestion(final FilterResult<Entitlement> entitlements) {
        this.results = entitlements.getResults().stream().map(Item::new).collect(Collectors.toList());
        // Same check as in the customer suggestion: page 3 of size 5 against 14 matches gives 15 <
        // 14, which is false, so no further results are offered.
        this.more = entitlements.getPage() * entitlements.getPageSize() < entitlements.getTotal();
    }

    public List<Item> getResults() {
        return results;
    }

    public boolean isMore() {
        return more;
    }

    public static class Item {

        private final String id;
        private final String name;
        private final EntitlementType type;

        /**
         * Renames the fields for the widget: id carries the GUID and name carries the summary.
         */
        private Item(final Entitlement entitlement) {
            this.id = entitlement.getGuid();
            this.name = entitlement.getSummary();
            this.type = entitlement.getType();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public EntitlementType getType() {
            return type;
        }
    }
}
