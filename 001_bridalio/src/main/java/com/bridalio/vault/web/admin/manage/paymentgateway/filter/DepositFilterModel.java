/*
 * Holds the search criteria for the deposit list (account, deposit id and transaction id), with
 * created date as the default sort column.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;

public class DepositFilterModel extends BaseFilter<DepositFilterModel.DepositColumn> {

    private String account;
    private String depositId;
    private String transactionId;

    /**
     * Protected, so instances are built only within this package, by subclasses or reflectively.
     */
    protected DepositFilterModel() {
        super(DepositColumn.CREATED_DATE);
        // newest first, as on the payment gateway's detail page
        setSortOrder(SortOrder.DESC);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(final String account) {
        this.account = account;
    }

    public String getDepositId() {
        return depositId;
    }

    public void setDepositId(final String depositId) {
        this.depositId = depositId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    enum DepositColumn implements SortColumn {
        /**
         * The only sort column, which names id after createdDate; no other column can be chosen.
         */
        CREATED_DATE("createdDate", "id");

        private String[] columnNames;

        DepositColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
