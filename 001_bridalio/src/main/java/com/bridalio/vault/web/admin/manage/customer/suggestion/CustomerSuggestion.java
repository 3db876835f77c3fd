/*
 * Turns one page of a customer FilterResult into the list and flag that a suggestion widget reads.
 * Each customer is mapped to an Item at construction, so the response holds only plain id and text
 * values.
 */
package com.bridalio.vault.web.admin.manage.customer.suggestion;

import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.Customer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The customers matching a query, as JSON for a suggestion field: one page of items and whether more follow.
 */
public class CustomerSuggestion {

    private final List<Item> results;
    private final boolean more;

    public CustomerSuggestion(final FilterResult<Customer> customers) {
        this.results = customers.getResults().stream().map(Item::new).collect(Collectors.toList());
        // Compares the rows covered through this page with the total. Page 2 of size 10 against 25
        // matches gives 20 < 25, so more is true; against 20 matches it gives false.
        this.more = customers.getPage() * customers.getPageSize() < customers.getTotal();
    }

    public List<Item> getResults() {
        return results;
    }

    public boolean isMore() {
        return more;
    }

    public static class Item {

        private final Long id;
        private final String guid;
        private final String lookupKey;
        private final String name;

        /**
         * Private, so Items are made only by the method reference in the enclosing constructor.
         */
        private Item(final Customer customer) {
            this.id = customer.getId();
            this.guid = customer.getGuid();
            this.lookupKey = customer.getLookupKey();
            this.name = customer.getName();
        }

        public Long getId() {
            return id;
        }

        public String getGuid() {
            return guid;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        public String getName() {
            return name;
        }
    }
}
