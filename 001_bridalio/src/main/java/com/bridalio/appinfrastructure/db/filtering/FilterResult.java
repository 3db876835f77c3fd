/*
 * One page of a filtered list together with the total count; PaginationSupport reads it to compute
 * the page count and links.
 */
package com.bridalio.appinfrastructure.db.filtering;

import java.util.List;

/**
 * One page of results: the results, the total count of matching items and the page it is.
 */
public class FilterResult<T> {

    private final int total;
    private final List<T> results;
    private final int page;
    private final int pageSize;

    public FilterResult(final int total, final List<T> results, final BaseFilter filter) {
        // Without a filter or paging, the whole list is one page: 57 results give page 1 with a
        // page size of 57.
        this(total, results,
                filter != null && filter.getPage() != null ? filter.getPage() : 1,
                filter != null && filter.getPageSize() != null ? filter.getPageSize() : total);
    }

    public FilterResult(final int total, final List<T> results, final int page, final int pageSize) {
        this.total = total;
        this.results = results;
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public List<T> getResults() {
        return results;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
