/*
 * Wraps a cash desk entity for list views and reads every value from that entity when asked. By
 * extending BaseFilter with NAME as the default sort column, the same class also carries paging
 * and sorting for the cash desk lists. An instance made by the protected no-argument constructor
 * holds no cash desk, so only its filter part can be used. The getters and mannedBy need a wrapped
 * desk.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.SortColumn;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskState;
import com.bridalio.vault.domain.cashdesk.CashDeskType;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.math.BigDecimal;

/**
 * A cash desk in the lists; as a filter, the paging and sorting of the operator's cash desks.
 */
public class CashDeskModel extends BaseFilter<CashDeskModel.CashDeskColumn> {

    /**
     * Refers to the public constructor, for turning lists of cash desk entities into models.
     */
    public static final Function<CashDesk, CashDeskModel> TO_CASH_DESK_MODEL = CashDeskModel::new;

    private final CashDesk cashDesk;

    /**
     * Builds a filter instance with cashDesk left null.
     */
    protected CashDeskModel() {
        super(CashDeskColumn.NAME);
        this.cashDesk = null;
    }

    public CashDeskModel(final CashDesk cashDesk) {
        super(CashDeskColumn.NAME);
        this.cashDesk = cashDesk;
    }

    /**
     * The cash desks open for the operator with that external id.
     */
    public static Predicate<CashDeskModel> mannedBy(final String operatorId) {
        // All three checks must pass. The null check on the operator comes before its external id
        // is read, so a desk without an operator is simply rejected. The id comparison is called
        // on the operator's external id, not on the argument.
        return model -> model.cashDesk.getState() == CashDeskState.OPEN
                && model.cashDesk.getCurrentOperator() != null
                && model.cashDesk.getCurrentOperator().getExternalId().equals(operatorId);
    }

    public Long getId() {
        return cashDesk.getId();
    }

    public String getName() {
        return cashDesk.getName();
    }

    public CashDeskType getType() {
        return cashDesk.getType();
    }

    public CashDeskState getState() {
        return cashDesk.getState();
    }

    public BigDecimal getBalance() {
        return cashDesk.getBalance();
    }

    public String getOperatorName() {
        // Null when no operator is assigned, so a desk without an operator shows no name instead
        // of failing.
        return cashDesk.getCurrentOperator() != null ? cashDesk.getCurrentOperator().getName() : null;
    }

    /**
     * A customer's whole history (all merchants) is shown only at a GENERAL cash desk.
     */
    public boolean isHistoryEnabled() {
        return cashDesk.getType() == CashDeskType.GENERAL;
    }

    /**
     * This is the only sort column, and the base constructor gets it as the default.
     */
    enum CashDeskColumn implements SortColumn {
        NAME("name");

        private String[] columnNames;

        CashDeskColumn(String... columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }
    }
}
