/*
 * Builds the audit row for a debt that a concluded transaction left. The static factory reads the
 * merchant, customer and transaction id from the debt's transaction and stamps the current UTC
 * time. It stores the debt amount, a zero balance change and the final balances the caller passes
 * in. DISCRIMINATOR is mapped a second time as a read-only enum, so getType and
 * getDefaultDescription answer from the event's own kind.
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
 * Records the debt a concluded transaction left; it keeps the transaction id of that transaction.
 */
@Entity
@DiscriminatorValue("DEBT_REGISTRATION")
public class DebtRegistrationEvent extends TransactionEvent implements CustomerMoneyAccountEvent {

    /**
     * Holds debt.getAmount() as it was when the event was built.
     */
    @Column(name = "ORIGINAL_AMOUNT")
    private BigDecimal amount;

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "FINAL_VIRTUAL_BALANCE")
    private BigDecimal finalVirtualBalance;

    /**
     * The provider alone writes DISCRIMINATOR because insertable and updatable are false. The
     * initializer gives a new, unsaved event the same type, so getType works before the row is
     * saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.DEBT_REGISTRATION;

    // for DebtRegistrationService.registerDebt, built like DebtAnnulEvent.of
    public static DebtRegistrationEvent of(Debt debt, BigDecimal personalAccountBalance, BigDecimal virtualBalance, String description) {
        DebtRegistrationEvent event = new DebtRegistrationEvent();
        // The debt must carry its transaction; the merchant, customer and transaction id all come
        // from it, so the event joins that transaction's history.
        ConcludedTransaction transaction = debt.getTransaction();
        event.setMerchantAccount(transaction.getMerchantAccount());
        event.setCustomer(transaction.getCustomer());
        event.setDate(DateUtil.nowUtc());
        event.setDescription(description);
        event.setTransactionId(transaction.getTransactionId());
        event.amount = debt.getAmount();
        // registering a debt does not move money
        event.balanceChange = BigDecimal.ZERO;
        // The final balances are stored as the caller passes them; nothing here checks them
        // against the accounts.
        event.finalPersonalBalance = personalAccountBalance;
        event.finalVirtualBalance = virtualBalance;
        return event;
    }

    public BigDecimal getAmount() {
        return amount;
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
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }
}
