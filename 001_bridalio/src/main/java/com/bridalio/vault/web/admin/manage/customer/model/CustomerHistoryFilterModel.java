/*
 * Holds the filter and sort settings of a customer's money-account history list: an optional
 * merchant, a date range, a list of event types and the one sortable column. BaseFilter keeps the
 * sort column and order, and the constructor starts the filter sorted by ID descending.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;

import java.util.List;

import org.joda.time.LocalDate;
import org.springframework.format.annotation.DateTimeFormat;

public class CustomerHistoryFilterModel extends BaseFilter<CustomerHistoryFilterModel.HistoryColumn> {

    private Long merchantId;

    /**
     * Bound from text in ISO form yyyy-MM-dd; a missing parameter leaves it null.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate from;

    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
    private LocalDate to;

    /**
     * Null when no type was chosen; the list may hold several event types.
     */
    private List<CustomerMoneyAccountEventType> operationType;

    // the chosen merchant as JSON for a suggestion field (set by SubjectController)
    private String preselectedMerchant;

    /**
     * Protected, so only this package and subclasses can create it; ID is passed to BaseFilter as
     * the starting sort column.
     */
    protected CustomerHistoryFilterModel() {
        super(HistoryColumn.ID);
        // newest first, as on the customer's detail page
        setSortOrder(SortOrder.DESC);
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(final Long merchantId) {
        this.merchantId = merchantId;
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

    public String getPreselectedMerchant() {
        return preselectedMerchant;
    }

    public void setPreselectedMerchant(final String preselectedMerchant) {
        this.preselectedMerchant = preselectedMerchant;
    }

    /**
     * The only sort column, ID, maps to the one column name "id"; the varargs constructor would
     * let a column sort by several names.
     */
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
