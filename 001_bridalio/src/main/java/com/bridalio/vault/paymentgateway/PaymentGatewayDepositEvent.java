/*
 * Transaction event for a payment-gateway deposit, stored among the other TransactionEvent rows
 * under discriminator PAYMENT_GATEWAY_DEPOSIT. of() fills the inherited customer, merchant,
 * transaction id, description and date through setters and the deposit's own fields directly. The
 * CustomerMoneyAccountEvent methods expose the balance change, final balance, type and default
 * description.
 */
package com.bridalio.vault.paymentgateway;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.audit.TransactionEvent;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * Money deposited to a customer's personal account through a payment gateway.
 */
@Entity
@DiscriminatorValue("PAYMENT_GATEWAY_DEPOSIT")
public class PaymentGatewayDepositEvent extends TransactionEvent implements CustomerMoneyAccountEvent {

    @Column(name = "BALANCE_CHANGE")
    private BigDecimal balanceChange;

    /**
     * Stored as given by the caller; of() does not compute it from balanceChange.
     */
    @Column(name = "FINAL_PERSONAL_BALANCE")
    private BigDecimal finalPersonalBalance;

    @Column(name = "DEPOSIT_ID")
    private String depositId;

    @ManyToOne
    @JoinColumn(name = "PAYMENT_GATEWAY_ID")
    private PaymentGateway paymentGateway;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.PAYMENT_GATEWAY_DEPOSIT;

    protected PaymentGatewayDepositEvent() {
    }

    public static PaymentGatewayDepositEvent of(Customer customer, ApiUser merchantAccount, BigDecimal amount,
                                                BigDecimal finalPersonalBalance, String depositId,
                                                PaymentGateway paymentGateway, String transactionId,
                                                String description, DateTime date) {
        PaymentGatewayDepositEvent event = new PaymentGatewayDepositEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(merchantAccount);
        event.setTransactionId(transactionId);
        event.setDescription(description);
        event.setDate(date);
        // The amount is stored unchanged as the balance change, whatever its sign.
        event.balanceChange = amount;
        event.finalPersonalBalance = finalPersonalBalance;
        event.depositId = depositId;
        event.paymentGateway = paymentGateway;
        return event;
    }

    public PaymentGateway getPaymentGateway() {
        return paymentGateway;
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
        // Delegates to the type, so every event of this type shares the same default text.
        return type.getDefaultDescription();
    }
}
