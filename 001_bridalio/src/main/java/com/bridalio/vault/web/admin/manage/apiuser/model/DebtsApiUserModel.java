/*
 * Pairs one merchant with a customer's debts to it and sums those debts for display.
 */
package com.bridalio.vault.web.admin.manage.apiuser.model;

import com.bridalio.vault.web.admin.manage.customer.model.CustomerDebtModel;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * The debts of a customer with one merchant.
 */
public class DebtsApiUserModel {

    private final ApiUserModel merchant;
    private final Collection<CustomerDebtModel> debts;

    public DebtsApiUserModel(final ApiUserModel merchant, final Collection<CustomerDebtModel> debts) {
        this.merchant = merchant;
        this.debts = debts;
    }

    public ApiUserModel getMerchant() {
        return merchant;
    }

    public Collection<CustomerDebtModel> getDebts() {
        return debts;
    }

    /**
     * Adds every debt amount starting from zero, so an empty collection totals 0; for example,
     * debts of 10.50 and 4.25 give 14.75.
     */
    public BigDecimal getTotal() {
        return debts.stream().map(CustomerDebtModel::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
