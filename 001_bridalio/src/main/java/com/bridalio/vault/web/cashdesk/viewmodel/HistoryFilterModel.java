/*
 * Carries the filter criteria for the open customer's money-account history, bound from the
 * request. The criteria are merchant text, a day range in ISO yyyy-MM-dd form, and a list of event
 * types. Paging and sorting come from BaseFilter. The only sort column is id, set descending in
 * the constructor.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;

import java.util.List;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * The open customer's history: merchant (by name), days and operation types; newest first.
 */
public class HistoryFilterModel extends BaseFilter<HistoryFilterModel.HistoryColumn> {

    /**
     * A merchant given as text, unlike the numeric ids in the closure filter.
     */
    private String merchant;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    /**
     * Holds several event types taken from a repeated request parameter; it stays null until set.
     */
    private List<CustomerMoneyAccountEventType> operationType;

    /**
     * The default column is set by the base constructor, and the order is changed to DESC
     * afterwards.
     */
    protected HistoryFilterModel() {
        super(HistoryColumn.ID);
        setSortOrder(SortOrder.DESC);
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(final String merchant) {
        this.merchant = merchant;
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

    public List<CustomerMoneyAccountEventType> getOperationType() {
        return operationType;
    }

    public void setOperationType(final List<CustomerMoneyAccountEventType> operationType) {
        this.operationType = operationType;
    }

    enum HistoryColumn implements SortColumn {
        ID("id");

        private String[] columnNames;

        HistoryColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
