/*
 * Carries the filter criteria for the cash desk's operations since its last closure: a day range
 * in ISO yyyy-MM-dd form and a list of event types. Paging and sorting come from BaseFilter, with
 * one column set descending in the constructor.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;

import java.util.List;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * The cash desk's operations since its last closure: days and operation types; newest first.
 */
public class UnclosedOperationsFilterModel extends BaseFilter<UnclosedOperationsFilterModel.OperationColumn> {

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    /**
     * Holds several event types from a repeated request parameter; it stays null until set.
     */
    private List<CashDeskEventType> operationType;

    /**
     * DESC is set after the base constructor has chosen the default column.
     */
    protected UnclosedOperationsFilterModel() {
        super(OperationColumn.ID);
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

    public List<CashDeskEventType> getOperationType() {
        return operationType;
    }

    public void setOperationType(final List<CashDeskEventType> operationType) {
        this.operationType = operationType;
    }

    enum OperationColumn implements SortColumn {
        /**
         * The column name is the dotted path event.id, not a plain name like the other filters
         * use, so sorting goes by the id of the event this row refers to.
         */
        ID("event.id");

        private String[] columnNames;

        OperationColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
