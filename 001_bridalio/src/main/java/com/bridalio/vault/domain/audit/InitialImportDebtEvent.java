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

/**
 * The negative balance of a customer imported from a CSV file; the whole amount is registered as a debt of this
 * transaction.
 */
@Entity
@DiscriminatorValue("INITIAL_IMPORT_DEBT")
public class InitialImportDebtEvent extends TransactionEvent implements ConcludedTransaction, CustomerMoneyAccountEvent {

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.INITIAL_IMPORT_DEBT;

    public static InitialImportDebtEvent of(Customer customer, BigDecimal balance, String transactionId,
                                            ApiUser merchantAccount, String description, DateTime date) {
        InitialImportDebtEvent event = new InitialImportDebtEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setTransactionId(transactionId);
        event.setDescription(description);
        event.setDate(date);
        event.balanceChange = balance;
        return event;
    }

    // nothing was charged from the accounts: the whole imported amount is the debt
    @Override
    public BigDecimal getAmount() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getPersonalAmount() {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getBalanceChange() {
        return balanceChange;
    }

    // the import does not record the personal balance
    @Override
    public BigDecimal getFinalPersonalBalance() {
        return null;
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
