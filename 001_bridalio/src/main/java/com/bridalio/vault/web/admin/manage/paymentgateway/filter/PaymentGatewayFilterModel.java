/*
 * Sets up sorting for payment gateway lists: the filter hands NAME to the BaseFilter constructor,
 * and each column constant reports the column names it stands for.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;

public class PaymentGatewayFilterModel extends BaseFilter<PaymentGatewayFilterModel.PaymentGatewayColumn> {

    protected PaymentGatewayFilterModel() {
        super(PaymentGatewayColumn.NAME);
    }

    enum PaymentGatewayColumn implements SortColumn {
        NAME("name"),
        /**
         * STATUS reports two names, state followed by name, while NAME reports one.
         */
        STATUS("state", "name");

        private String[] columnNames;

        PaymentGatewayColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

    }

}
