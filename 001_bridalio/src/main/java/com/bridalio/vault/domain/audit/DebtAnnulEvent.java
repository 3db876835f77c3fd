/*
 * Records an audit entry for the annulment of a transaction's remaining debt, stored under the
 * DEBT_ANNUL discriminator. The of factory copies the merchant account, customer and transaction
 * ID from the debt's transaction and stamps the current UTC time. It also records the debt amount
 * and the final balances the caller passes in. The balance change is fixed at zero. The type field
 * reads the discriminator back and drives getDefaultDescription.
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

@Entity
@DiscriminatorValue("DEBT_ANNUL")
public class DebtAnnulEvent extends TransactionEvent implements CustomerMoneyAccountEvent {

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * Mapped to ORIGINAL_AMOUNT. The of factory fills it from debt.getAmount() at the moment of
     * annulment.
     */
    @Column(name = "ORIGINAL_AMOUNT")
    private BigDecimal debtAmount;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.DEBT_ANNUL;

    /**
     * The debt's transaction must be non-null, since its fields are read directly. Both balances
     * are stored exactly as passed and are not recomputed here.
     */
    public static DebtAnnulEvent of(Debt debt, BigDecimal personalAccountBalance, BigDecimal virtualBalance, String description) {
        DebtAnnulEvent event = new DebtAnnulEvent();
        ConcludedTransaction transaction = debt.getTransaction();
        event.setMerchantAccount(transaction.getMerchantAccount());
        event.setCustomer(transaction.getCustomer());
        event.setDate(DateUtil.nowUtc());
        event.setDescription(description);
        event.setDebtAmount(debt.getAmount());
        // The change is recorded as zero whatever the debt amount, so annulling a 30.00 debt still
        // logs a change of 0.
        event.setBalanceChange(BigDecimal.ZERO);
        event.setFinalPersonalBalance(personalAccountBalance);
        event.setFinalVirtualBalance(virtualBalance);
        event.setTransactionId(transaction.getTransactionId());
        return event;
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

    public BigDecimal getFinalVirtualBalance() {
        return finalVirtualBalance;
    }

    public void setFinalVirtualBalance(BigDecimal finalVirtualBalance) {
        this.finalVirtualBalance = finalVirtualBalance;
    }

    public BigDecimal getDebtAmount() {
        return debtAmount;
    }

    public void setDebtAmount(BigDecimal debtAmount) {
        this.debtAmount = debtAmount;
    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    /**
     * Changes the in-memory value only, which affects getType and getDefaultDescription. The
     * column itself is never updated.
     */
    public void setType(CustomerMoneyAccountEventType type) {
        this.type = type;
    }

    /**
     * Delegates to the enum, so a DEBT_ANNUL event gets the annulment template with the debt as
     * {0} and the transaction ID as {1}.
     */
    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
