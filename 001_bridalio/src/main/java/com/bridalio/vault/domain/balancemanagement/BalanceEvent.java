/*
 * Abstract base of the audit events that change a customer's virtual balance for an API user,
 * either at the API user's request or at a cash desk. Subclasses call init to record the customer,
 * merchant, request id, description, date, amount and balance change in one step. They set the
 * final balances afterwards through the setters. The operator and cash desk are set only by code
 * in the balancemanagement package, and only for operations done at a cash desk.
 */
package com.bridalio.vault.domain.balancemanagement;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.VirtualBalanceChangeEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * A change of the balance of a customer's virtual account of an API user, requested by the API user or done at a cash desk.
 */
@Entity
public abstract class BalanceEvent extends AuditEvent implements CustomerMoneyAccountEvent, VirtualBalanceChangeEvent {

    /**
     * Maps CUSTOMER_ID, the same column TransactionEvent uses, so customer-history queries over
     * AUDIT_EVENT include these rows.
     */
    @ManyToOne
    @JoinColumn(name = "CUSTOMER_ID")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "API_USER_ID")
    private ApiUser merchantAccount;

    // the request id given by the API user
    @Column(name = "TRANSACTION_ID")
    private String requestId;

    @Column(name = "DESCRIPTION")
    private String description;

    // the amount of the operation (for a reset: the new balance)
    @Column(name = "VIRTUAL_AMOUNT")
    private BigDecimal virtualAmount;

    /**
     * Unlike the transaction events, no sign is derived here; whatever the subclass passes to init
     * or setBalanceChange is stored.
     */
    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    /**
     * init leaves both final balances null; the subclass or its caller must set them before
     * saving, or the history rows will lack them.
     */
    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    // set when the operation was done at a cash desk
    @ManyToOne
    @JoinColumn(name = "OPERATOR_ID")
    private CashDeskOperator operator;

    @ManyToOne
    @JoinColumn(name = "CASH_DESK_ID")
    private CashDesk cashDesk;

    // what every balance event records
    protected void init(Customer customer, ApiUser merchantAccount, String requestId, String description, DateTime date,
                        BigDecimal virtualAmount, BigDecimal balanceChange) {
        this.customer = customer;
        this.merchantAccount = merchantAccount;
        this.requestId = requestId;
        this.description = description;
        this.virtualAmount = virtualAmount;
        this.balanceChange = balanceChange;
        // The date goes through AuditEvent's setter because that field is private to the root
        // class.
        setDate(date);
    }

    /**
     * Returns the stored virtual amount unchanged; for a reset this is the new balance, not the
     * difference.
     */
    public BigDecimal getAmount() {
        return virtualAmount;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ApiUser getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(ApiUser merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public BigDecimal getVirtualAmount() {
        return virtualAmount;
    }

    public void setVirtualAmount(BigDecimal virtualAmount) {
        this.virtualAmount = virtualAmount;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    public void setBalanceChange(BigDecimal balanceChange) {
        this.balanceChange = balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
    }

    public void setFinalPersonalBalance(BigDecimal finalPersonalBalance) {
        this.finalPersonalBalance = finalPersonalBalance;
    }

    @Override
    public BigDecimal getFinalVirtualBalance() {
        return finalVirtualBalance;
    }

    public void setFinalVirtualBalance(BigDecimal finalVirtualBalance) {
        this.finalVirtualBalance = finalVirtualBalance;
    }

    /**
     * Package-private, so only balancemanagement code can mark an event as done by a cash desk
     * operator.
     */
    void setOperator(CashDeskOperator operator) {
        this.operator = operator;
    }

    /**
     * Also package-private, and set together with the operator for operations done at a cash desk.
     */
    void setCashDesk(CashDesk cashDesk) {
        this.cashDesk = cashDesk;
    }
}
