/*
 * Records money taken from a customer's personal and virtual accounts to pay off a debt. The
 * factory copies the merchant, customer and transaction id from the debt's transaction and stamps
 * the current UTC time. It stores the two amounts taken and the caller's final balances. It
 * derives the balance change as the negated total, so the row reads as an outflow in the
 * customer's history.
 */
package com.bridalio.vault.domain.audit;

import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.util.DateUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Money taken from the customer's accounts to pay off (a part of) a debt; it keeps the transaction id of the
 * transaction that left the debt.
 */
@Entity
@DiscriminatorValue("DEBT_WRITE_OFF")
public class DebtWriteOffEvent extends TransactionEvent implements CustomerMoneyAccountEvent, PersonalBalanceChangeEvent, VirtualBalanceChangeEvent {

    /**
     * The part of the payment taken from the personal account; it must not be null, because the
     * factory adds it.
     */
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
     * Read-only copy of DISCRIMINATOR; the initializer sets the type on new objects so getType
     * answers before persistence.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.DEBT_WRITE_OFF;

    // for the debt settlement (settleDebts), built like DebtAnnulEvent.of
    public static DebtWriteOffEvent of(Debt debt, BigDecimal personalAmount, BigDecimal virtualAmount,
                                       BigDecimal personalAccountBalance, BigDecimal virtualBalance, String description) {
        DebtWriteOffEvent event = new DebtWriteOffEvent();
        // The debt must have a transaction, since all of the event's identity fields come from it.
        ConcludedTransaction transaction = debt.getTransaction();
        event.setMerchantAccount(transaction.getMerchantAccount());
        event.setCustomer(transaction.getCustomer());
        // The factory stamps the current UTC time itself rather than taking a date from the
        // caller.
        event.setDate(DateUtil.nowUtc());
        event.setDescription(description);
        event.setTransactionId(transaction.getTransactionId());
        event.personalAmount = personalAmount;
        event.virtualAmount = virtualAmount;
        // An outflow is negative: taking 30 from the personal account and 20 from the virtual one
        // gives a balance change of -50. A null amount throws NullPointerException.
        event.balanceChange = personalAmount.add(virtualAmount).negate();
        // These are the balances after the write-off as the caller computed them; they are not
        // derived here.
        event.finalPersonalBalance = personalAccountBalance;
        event.finalVirtualBalance = virtualBalance;
        return event;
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
