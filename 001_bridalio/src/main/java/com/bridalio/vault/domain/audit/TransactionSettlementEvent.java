/*
 * Records a concluded charge of a customer's personal and virtual accounts by an API user. The
 * factory stores the amounts actually taken, the amount requested, the tax, any debt the charge
 * created and the final balances, all as the caller computed them. It derives only the balance
 * change, as the negated sum of the two parts. Refunds and debt registrations later refer to this
 * event as their ConcludedTransaction.
 */
package com.bridalio.vault.domain.audit;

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
@DiscriminatorValue("TRANSACTION_SETTLEMENT")
public class TransactionSettlementEvent extends TransactionEvent implements ConcludedTransaction, CustomerMoneyAccountEvent, Taxed, PersonalBalanceChangeEvent, VirtualBalanceChangeEvent {

    /**
     * The user id the caller passes in; it is stored with no getter in this class.
     */
    @Column(name = "USER_ID")
    private String userId;

    @Column(name = "PERSONAL_AMOUNT")
    private BigDecimal personalAmount;

    @Column(name = "VIRTUAL_AMOUNT")
    private BigDecimal virtualAmount;

    // the settlement amount the API user asked for
    @Column(name = "REQUESTED_AMOUNT")
    private BigDecimal requestedAmount;

    /**
     * Stored as given; this class does not compute or check the tax.
     */
    @Column(name = "TAX")
    private BigDecimal tax;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * The debt this charge left, as the caller passes it. It is not part of getAmount, so the
     * amounts taken plus this value can exceed the requested amount or differ from it.
     */
    @Column(name = "CREATED_DEBT")
    private BigDecimal createdDebt;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.TRANSACTION_SETTLEMENT;

    public static TransactionSettlementEvent of(Customer customer, String userId, ApiUser merchantAccount, DateTime date,
                                                String description, String transactionId, BigDecimal personalAmount,
                                                BigDecimal virtualAmount, BigDecimal requestedAmount, BigDecimal tax,
                                                BigDecimal personalAccountBalance, BigDecimal virtualBalance,
                                                BigDecimal createdDebt) {
        TransactionSettlementEvent event = new TransactionSettlementEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setDate(date);
        event.setDescription(description);
        event.setTransactionId(transactionId);
        event.userId = userId;
        event.personalAmount = personalAmount;
        event.virtualAmount = virtualAmount;
        event.requestedAmount = requestedAmount;
        event.tax = tax;
        // A charge is an outflow: 40 personal plus 60 virtual gives -100. Both parts must be
        // non-null.
        event.balanceChange = personalAmount.add(virtualAmount).negate();
        event.finalPersonalBalance = personalAccountBalance;
        event.finalVirtualBalance = virtualBalance;
        event.createdDebt = createdDebt;
        return event;
    }

    @Override
    public BigDecimal getAmount() {
        // Sums the two parts again rather than reading balanceChange; it has the opposite sign, so
        // 40 plus 60 gives 100.
        return personalAmount.add(virtualAmount);
    }

    /**
     * Can differ from getAmount, because only the amounts actually taken from the accounts make up
     * the charged amount.
     */
    public BigDecimal getRequestedAmount() {
        return requestedAmount;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return personalAmount;
    }

    @Override
    public BigDecimal getVirtualAmount() {
        return virtualAmount;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    @Override
    public BigDecimal getFinalPersonalBalance() {
        return finalPersonalBalance;
    }

    @Override
    public BigDecimal getFinalVirtualBalance() {
        return finalVirtualBalance;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
