/*
 * Holds the search and sort choices for the customer list: GUID, name, lookup key, state, balance
 * and operator criteria on top of BaseFilter's sorting, with name as the default sort column.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Operator;

import java.math.BigDecimal;

public class CustomerFilterModel extends BaseFilter<CustomerFilterModel.CustomerColumn> {

    private String guid;
    private String name;
    private String lookupKey;
    private CustomerState state;
    private BigDecimal balance;
    private Operator operator;

    /**
     * Protected, so instances are made only within this package, by subclasses or reflectively; it
     * hands BaseFilter NAME as the starting sort column.
     */
    protected CustomerFilterModel() {
        super(CustomerColumn.NAME);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(final String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(final String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public CustomerState getState() {
        return state;
    }

    public void setState(final CustomerState state) {
        this.state = state;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(final BigDecimal balance) {
        this.balance = balance;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(final Operator operator) {
        this.operator = operator;
    }

    /**
     * Each constant gives the property paths to sort by, in order. BALANCE reaches the balance
     * through personalAccount and lists name as a second column.
     */
    enum CustomerColumn implements SortColumn {
        NAME("name"),
        LOOKUP_KEY("lookupKey"),
        BALANCE("personalAccount.balance", "name");

        private String[] columnNames;

        CustomerColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
