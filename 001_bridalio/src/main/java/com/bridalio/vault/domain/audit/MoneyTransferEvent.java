/*
 * Records an audit entry for a debit split across a customer's personal and virtual balances
 * within one transaction, stored under the MONEY_TRANSFER discriminator. It exposes its data
 * through the concluded-transaction, taxed and balance-change interfaces. The of factory copies
 * every caller value unchanged except balanceChange, which it derives as the negated sum of the
 * two amounts. getAmount recomputes that sum without the sign on each call. Final balances, tax
 * and created debt are stored as supplied and are not checked against the amounts.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.gettext.L10n;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.joda.time.DateTime;

@Entity
@DiscriminatorValue("MONEY_TRANSFER")
public class MoneyTransferEvent extends TransactionEvent implements ConcludedTransaction, CustomerMoneyAccountEvent, Taxed, PersonalBalanceChangeEvent, VirtualBalanceChangeEvent {

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    @Column(name = "VIRTUAL_AMOUNT")
    private BigDecimal virtualAmount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * Holds the createdDebt value passed to of. No check ties it to the amounts or balances here.
     */
    @Column(name = "CREATED_DEBT")
    private BigDecimal createdDebt;

    /**
     * Filled from the discriminator column on load, because it is neither insertable nor
     * updatable. The initializer covers new instances.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.MONEY_TRANSFER;

    @Column(name = "TAX")
    private BigDecimal tax;

    /**
     * Kept separate from the merchant account, since of receives both a plain userId string and an
     * ApiUser.
     */
    @Column(name = "USER_ID")
    private String userId;

    /**
     * personalAmount and virtualAmount must be non-null because balanceChange adds them. In the
     * parameter list, virtualAmount comes before personalAmount.
     */
    public static MoneyTransferEvent of(Customer customer, String userId, ApiUser merchantAccount, DateTime date, String description, String transactionId, BigDecimal virtualAmount, BigDecimal personalAmount, BigDecimal tax, BigDecimal personalAccountBalance, BigDecimal virtualBalance, BigDecimal createdDebt) {
        MoneyTransferEvent event = new MoneyTransferEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setDate(date);
        event.setDescription(description);
        event.setTransactionId(transactionId);
        event.setPersonalAmount(personalAmount);
        event.setVirtualAmount(virtualAmount);
        // For example, a personal amount of 12.50 and a virtual amount of 7.50 give a balance
        // change of -20.00.
        event.setBalanceChange(personalAmount.add(virtualAmount).negate());
        event.setFinalPersonalBalance(personalAccountBalance);
        event.setFinalVirtualBalance(virtualBalance);
        event.setTax(tax);
        event.setUserId(userId);
        event.setCreatedDebt(createdDebt);

        return event;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return personalAmount;
    }

    public void setPersonalAmount(BigDecimal personalAmount) {
        this.personalAmount = personalAmount;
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

    /**
     * Returns a fixed template with the same text as TRANSACTION_SETTLEMENT's, with placeholders
     * for the amount, the VAT and the transaction ID. It does not consult the type field.
     */
    @Override
    public String getDefaultDescription() {
        return L10n.messageId("{0} (VAT: {1}, transaction ID: '{2}').");
    }

    public void setBalanceChange(BigDecimal balanceChange) {
        this.balanceChange = balanceChange;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    /**
     * The sum is recomputed on each call rather than stored, so 12.50 and 7.50 return 20.00, the
     * positive counterpart of balanceChange. A null amount on a loaded row makes this throw
     * NullPointerException.
     */
    @Override
    public BigDecimal getAmount() {
        return personalAmount.add(virtualAmount);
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

    public BigDecimal getCreatedDebt() {
        return createdDebt;
    }

    public void setCreatedDebt(BigDecimal createdDebt) {
        this.createdDebt = createdDebt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
