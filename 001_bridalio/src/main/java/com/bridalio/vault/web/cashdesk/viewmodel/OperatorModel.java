/*
 * Wraps a cash desk operator for the operator choice in the closure filter. Operators sort by
 * name, and by id when names are equal.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.google.common.base.Function;

/**
 * A cash desk operator to filter the closures by; sorted by name.
 */
public class OperatorModel implements Comparable<OperatorModel> {

    public static final Function<CashDeskOperator, OperatorModel> TO_OPERATOR_MODEL = OperatorModel::new;

    private final CashDeskOperator operator;

    public OperatorModel(final CashDeskOperator operator) {
        this.operator = operator;
    }

    public Long getId() {
        return operator.getId();
    }

    public String getName() {
        return operator.getName();
    }

    @Override
    public int compareTo(final OperatorModel other) {
        // String.valueOf turns a null name into the text "null", so the comparison does not throw.
        // For two operators with the same name and ids 3 and 5, the one with id 3 comes first.
        int byName = String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
        return byName != 0 ? byName : getId().compareTo(other.getId());
    }
}
