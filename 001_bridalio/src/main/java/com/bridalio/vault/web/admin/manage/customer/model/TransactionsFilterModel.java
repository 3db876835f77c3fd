/*
 * Holds the date range and sort choice for a customer's transaction list, sorting by created date
 * unless told otherwise.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

public class TransactionsFilterModel extends BaseFilter<TransactionsFilterModel.TransactionColumn> {

    /**
     * Bound from request values in ISO date form, yyyy-MM-dd; the field stays null when no value
     * is bound.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    protected TransactionsFilterModel() {
        super(TransactionColumn.CREATED_DATE);
        // newest first, as on the customer's detail page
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

    enum TransactionColumn implements SortColumn {
        /**
         * The only sort column; it names id as a second column after createdDate.
         */
        CREATED_DATE("createdDate", "id");

        private String[] columnNames;

        TransactionColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
