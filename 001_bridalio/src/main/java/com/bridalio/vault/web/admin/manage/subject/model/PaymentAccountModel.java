/*
 * Holds a prepaid payment account as a mutable bean for the admin views. A caller fills the fields
 * through setters, and two derived totals sum the virtual account balances and the debt amounts on
 * demand. Both totals treat a null or empty list as zero, so they can be read before the lists are
 * set. Lists are stored and returned by reference.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.web.admin.manage.apiuser.model.DebtsApiUserModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerDebtModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerHistoryModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;
import com.bridalio.vault.web.admin.manage.customer.model.TransactionModel;
import com.bridalio.vault.web.admin.manage.paymentgateway.model.OpenDepositModel;
import com.bridalio.vault.web.admin.manage.periodicrecharge.model.PeriodicRechargeModel;

import java.math.BigDecimal;
import java.util.List;

public class PaymentAccountModel {
    private Long id;
    private String name;
    private String lookupKey;
    private CustomerState status;
    /**
     * Balance of the personal account only; the virtual accounts are summed separately by
     * getTotalVirtualBalance.
     */
    private BigDecimal personalAccountBalance;
    private List<CustomerModel.VirtualAccountModel> virtualAccounts;
    /**
     * Stored as given, with no check against the personal balance.
     */
    private BigDecimal personalAccountMinimumBalance;
    private String paymentProviderAccountId;
    private List<CustomerHistoryModel> history;
    private List<PeriodicRechargeModel> periodicRecharges;
    /**
     * Individual debt entries, summed by getTotalDebt. groupedDebts below is a separate list that
     * no total here reads.
     */
    private List<CustomerDebtModel> debts;
    private List<DebtsApiUserModel> groupedDebts;
    /**
     * Reservations and open deposits are display lists only and feed none of the totals.
     */
    private List<TransactionModel> reservations;
    private List<OpenDepositModel> deposits;

    public BigDecimal getTotalVirtualBalance() {
        // The null check matters because streaming a null list would fail. The empty check only
        // returns early, since the ZERO seed gives the same result.
        if (virtualAccounts == null || virtualAccounts.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Adds balances onto a ZERO seed, so 10.00 and 2.50 give 12.50. BigDecimal addition keeps
        // the larger scale of its operands.
        return virtualAccounts.stream()
                .map(CustomerModel.VirtualAccountModel::getBalance)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal getTotalDebt() {
        // Same guard as the virtual balance: a null list must not be streamed, and an empty one
        // simply sums to zero.
        if (debts == null || debts.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Sums debt amounts onto ZERO, so amounts 3 and 4.5 give 7.5.
        return debts.stream()
                .map(CustomerDebtModel::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setStatus(CustomerState status) {
        this.status = status;
    }

    public CustomerState getStatus() {
        return status;
    }

    public void setPersonalAccountBalance(BigDecimal personalAccountBalance) {
        this.personalAccountBalance = personalAccountBalance;
    }

    public BigDecimal getPersonalAccountBalance() {
        return personalAccountBalance;
    }

    public void setVirtualAccounts(List<CustomerModel.VirtualAccountModel> virtualAccounts) {
        this.virtualAccounts = virtualAccounts;
    }

    public List<CustomerModel.VirtualAccountModel> getVirtualAccounts() {
        return virtualAccounts;
    }

    public void setPersonalAccountMinimumBalance(BigDecimal personalAccountMinimumBalance) {
        this.personalAccountMinimumBalance = personalAccountMinimumBalance;
    }

    public BigDecimal getPersonalAccountMinimumBalance() {
        return personalAccountMinimumBalance;
    }

    public void setPaymentProviderAccountId(String paymentProviderAccountId) {
        this.paymentProviderAccountId = paymentProviderAccountId;
    }

    public String getPaymentProviderAccountId() {
        return paymentProviderAccountId;
    }

    public void setHistory(List<CustomerHistoryModel> history) {
        this.history = history;
    }

    public List<CustomerHistoryModel> getHistory() {
        return history;
    }

    public void setPeriodicRecharges(List<PeriodicRechargeModel> periodicRecharges) {
        this.periodicRecharges = periodicRecharges;
    }

    public List<PeriodicRechargeModel> getPeriodicRecharges() {
        return periodicRecharges;
    }

    public void setDebts(List<CustomerDebtModel> debts) {
        this.debts = debts;
    }

    public List<CustomerDebtModel> getDebts() {
        return debts;
    }

    public void setGroupedDebts(List<DebtsApiUserModel> groupedDebts) {
        this.groupedDebts = groupedDebts;
    }

    public List<DebtsApiUserModel> getGroupedDebts() {
        return groupedDebts;
    }

    public void setReservations(List<TransactionModel> reservations) {
        this.reservations = reservations;
    }

    public List<TransactionModel> getReservations() {
        return reservations;
    }

    public void setDeposits(List<OpenDepositModel> deposits) {
        this.deposits = deposits;
    }

    public List<OpenDepositModel> getDeposits() {
        return deposits;
    }
}
