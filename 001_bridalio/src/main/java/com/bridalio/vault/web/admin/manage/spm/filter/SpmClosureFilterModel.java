/*
 * Holds the date range and sort choice for a list of spm closures, sorting by fromDate unless told
 * otherwise.
 */
package com.bridalio.vault.web.admin.manage.spm.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

public class SpmClosureFilterModel extends BaseFilter<SpmClosureFilterModel.SpmClosureColumn> {

    /**
     * Bound from ISO dates of the form yyyy-MM-dd; each bound stays null when no value is given.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    protected SpmClosureFilterModel() {
        super(SpmClosureColumn.FROM_DATE);
        // newest closures first, as on the machine's detail page
        setSortOrder(SortOrder.DESC);
    }

    public LocalDate getFrom() {
        return from;
    }

    public void setFrom(final LocalDate from) {
        this.from = from;
    }

    public LocalDate getTo() {
        return to;
    }

    public void setTo(final LocalDate to) {
        this.to = to;
    }

    enum SpmClosureColumn implements SortColumn {
        /**
         * The only sort column and, unlike the other filters here, it names no second column.
         */
        FROM_DATE("fromDate");

        private String[] columnNames;

        SpmClosureColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
