/*
 * Carries the closure list's filter criteria bound from the request: cash desk id, operator id and
 * a day range. Paging and sorting come from BaseFilter. The constructor sets TO_DATE with
 * descending order, so the latest closures come first by default.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Closures by cash desk, operator and days; latest first.
 */
public class ClosureFilterModel extends BaseFilter<ClosureFilterModel.ClosureColumn> {

    private Long cashdeskId;

    private Long operatorId;

    /**
     * ISO.DATE parses request text in yyyy-MM-dd form into a Joda LocalDate with no time part. The
     * same applies to the to field.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    /**
     * The base constructor sets the default column first, and only then is the order switched to
     * DESC.
     */
    protected ClosureFilterModel() {
        super(ClosureColumn.TO_DATE);
        setSortOrder(SortOrder.DESC);
    }

    public Long getCashdeskId() {
        return cashdeskId;
    }

    public void setCashdeskId(final Long cashdeskId) {
        this.cashdeskId = cashdeskId;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(final Long operatorId) {
        this.operatorId = operatorId;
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

    enum ClosureColumn implements SortColumn {
        /**
         * Holds two column names, toDate and then id, so id comes second for closures with an
         * equal end date.
         */
        TO_DATE("toDate", "id");

        private String[] columnNames;

        ClosureColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
