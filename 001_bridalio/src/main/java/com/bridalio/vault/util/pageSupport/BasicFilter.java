/*
 * Builds a BaseFilter in code, sorting by the column names wrapped in Columns. Factories set the
 * page, page size and sort order. The boxed Integer page and size let ofAsc pass null for both.
 */
package com.bridalio.vault.util.pageSupport;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

/**
 * A filter built in code, sorting by the given column names.
 */
public class BasicFilter extends BaseFilter<BasicFilter.Columns> {

    private BasicFilter(final Integer page, final Integer pageSize, final SortOrder sortOrder, final String... columnNames) {
        // The columns go to the superclass constructor, and the page, size and order are set after
        // it returns.
        super(new Columns(columnNames));
        setPage(page);
        setPageSize(pageSize);
        setSortOrder(sortOrder);
    }

    public static BasicFilter of(final int page, final int pageSize, final SortOrder sortOrder, final String... columnNames) {
        return new BasicFilter(page, pageSize, sortOrder, columnNames);
    }

    /**
     * The first page of 5 items, in descending order.
     */
    public static BasicFilter of5on1Desc(final String... columnNames) {
        // Pages count from 1 here, with 5 items on a page.
        return of(1, 5, SortOrder.DESC, columnNames);
    }

    /**
     * Sorts by the "id" column, newest ids first under descending order.
     */
    public static BasicFilter of5on1DescId() {
        return of5on1Desc("id");
    }

    /**
     * All items (no paging) in ascending order.
     */
    public static BasicFilter ofAsc(final String... columnNames) {
        return new BasicFilter(null, null, SortOrder.ASC, columnNames);
    }

    public static final class Columns implements SortColumn {

        private final String[] columnNames;

        private Columns(final String... columnNames) {
            // The varargs array is stored as given and getColumnNames returns that same array, so
            // a caller changing it afterwards changes the sort columns.
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
