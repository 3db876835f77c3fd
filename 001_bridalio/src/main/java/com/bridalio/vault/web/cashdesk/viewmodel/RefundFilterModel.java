/*
 * Carries the filter criteria for the open customer's refundable charges, bound from the request:
 * a day range in ISO yyyy-MM-dd form and a free operation text. Paging and sorting come from
 * BaseFilter, with id as the only column, set descending in the constructor.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * The open customer's charges between two days whose description contains the operation text; newest first.
 */
public class RefundFilterModel extends BaseFilter<RefundFilterModel.ChargeColumn> {

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    /**
     * Free text from the request; it stays null when the request does not carry it.
     */
    private String operation;

    /**
     * The base constructor sets the default column, and DESC is applied afterwards.
     */
    protected RefundFilterModel() {
        super(ChargeColumn.ID);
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

    public String getOperation() {
        return operation;
    }

    public void setOperation(final String operation) {
        this.operation = operation;
    }

    /**
     * The only sort column, handed to the base constructor as the default.
     */
    enum ChargeColumn implements SortColumn {
        ID("id");

        private String[] columnNames;

        ChargeColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
