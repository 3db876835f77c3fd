/*
 * Defines the kinds of customer money-account audit events. Each constant pairs a short title with
 * a default description template whose numbered placeholders {0}, {1} and {2} are filled in order
 * by whoever renders the event. Both strings are wrapped in messageId. getMessageId exposes the
 * title through LocalizedResource, and getDefaultDescription exposes the template. Three static
 * helpers return fixed subsets of the constants, grouped as api-user, free-money and real-money
 * types, and each call builds a new array, so a caller can change its copy without affecting
 * others.
 */
package com.bridalio.vault.domain.audit;

import static com.bridalio.gettext.L10n.messageId;

import com.bridalio.gettext.LocalizedResource;

public enum CustomerMoneyAccountEventType implements LocalizedResource {
    MONEY_TRANSFER(
            messageId("Money transfer"),
            messageId("The virtual account balance decreased by {0}.")
    ),
    TRANSACTION_SETTLEMENT(
            messageId("Transaction settlement"),
            messageId("{0} (VAT: {1}, transaction ID: '{2}').")
    ),
    TRANSACTION_REFUND(
            messageId("Transaction refund"),
            messageId("{0} (transaction ID: '{1}', refunded amount: {2}).")
    ),
    DEBT_REGISTRATION(
            messageId("Debt registration"),
            messageId("The system found a debt of {0}. The debt has been registered (transaction ID: '{1}').")
    ),
    DEBT_WRITE_OFF(
            messageId("Debt write off"),
            messageId("The system automatically withdrew {0} based on the existing debt (transaction ID: '{1}').")
    ),
    DEBT_ANNUL(
            messageId("Debt annulment"),
            messageId("The remaining debt ({0}) of the transaction with ID '{1}' has been annulled.")
    ),
    RECHARGE_EVENT(
            messageId("Recharge event"),
            messageId("The system automatically added '{0}' to the virtual account based on the following periodic recharge '{1}'.")
    ),
    /**
     * Both the title and the template carry a {system.paymentMachine.prefix} token next to the
     * numbered placeholders, and it is stored here as written.
     */
    SPM_DEPOSIT_EVENT(
            messageId("{system.paymentMachine.prefix} Payment Machine deposit event"),
            messageId("The amount of {0} was deposited to the account at {system.paymentMachine.prefix} Payment Machine '{1}'.")
    ),
    CASH_DESK_DEPOSIT(
            messageId("Cash desk deposit"),
            messageId("The amount of {0} was deposited to the account at cash desk '{1}'.")
    ),
    CASH_DESK_WITHDRAWAL(
            messageId("Cash desk withdrawal"),
            messageId("The amount of {0} was withdrawn from the account at cash desk '{1}'.")
    ),
    PAYMENT_GATEWAY_DEPOSIT(
            messageId("Deposit via payment gateway"),
            messageId("The amount of {0} was deposited through the payment gateway '{1}' (description: {2}).")
    ),
    BALANCE_INCREASE(
            messageId("Balance increase"),
            messageId("The virtual account balance increased by {0}.")
    ),
    BALANCE_DECREASE(
            messageId("Balance decrease"),
            messageId("The virtual account balance decreased by {0}.")
    ),
    BALANCE_RESET(
            messageId("Balance reset"),
            messageId("The virtual account balance increased by {0}.")
    ),
    VIRTUAL_BALANCE_CLEAR(
            messageId("Virtual balance clear"),
            messageId("The virtual balance ({0}) was cleared. It was decreased by {1}.")
    ),
    PERSONAL_BALANCE_CLEAR(
            messageId("Personal balance clear"),
            messageId("The personal balance was cleared. It was decreased by {0}.")
    ),
    VOUCHER_REDEMPTION(
            messageId("Voucher redemption"),
            messageId("A voucher with code '{0}' was redeemed for {1}.")
    ),
    INITIAL_IMPORT_DEPOSIT(
            messageId("Initial imported deposit"),
            messageId("Initial balance set to {0}.")
    ),
    INITIAL_IMPORT_DEBT(
            messageId("Initial imported debt"),
            messageId("Initial balance set to {0}.")
    );

    /**
     * The title string, which is also what getMessageId hands to LocalizedResource.
     */
    private final String messageId;
    private final String defaultDescription;

    CustomerMoneyAccountEventType(String messageId, String defaultDescription) {
        this.messageId = messageId;
        this.defaultDescription = defaultDescription;
    }

    /**
     * Returns a new array on each call, listed alphabetically. RECHARGE_EVENT, the cash desk,
     * voucher, machine deposit and import types are not part of this subset.
     */
    public static CustomerMoneyAccountEventType[] apiUserValues() {
        return new CustomerMoneyAccountEventType[]{
                BALANCE_DECREASE,
                BALANCE_INCREASE,
                BALANCE_RESET,
                DEBT_ANNUL,
                DEBT_REGISTRATION,
                DEBT_WRITE_OFF,
                MONEY_TRANSFER,
                PAYMENT_GATEWAY_DEPOSIT,
                TRANSACTION_REFUND,
                TRANSACTION_SETTLEMENT,
                VIRTUAL_BALANCE_CLEAR
        };
    }

    /**
     * Shares BALANCE_DECREASE, BALANCE_INCREASE, BALANCE_RESET and VIRTUAL_BALANCE_CLEAR with
     * apiUserValues and adds RECHARGE_EVENT, returned as a new array each time.
     */
    public static CustomerMoneyAccountEventType[] freeMoney() {
        return new CustomerMoneyAccountEventType[]{
                BALANCE_DECREASE,
                BALANCE_INCREASE,
                BALANCE_RESET,
                RECHARGE_EVENT,
                VIRTUAL_BALANCE_CLEAR
        };
    }

    /**
     * Has nothing in common with freeMoney and shares only PAYMENT_GATEWAY_DEPOSIT with
     * apiUserValues. MONEY_TRANSFER, the transaction, debt and cash desk withdrawal types appear
     * in neither freeMoney nor realMoney.
     */
    public static CustomerMoneyAccountEventType[] realMoney() {
        return new CustomerMoneyAccountEventType[]{
                CASH_DESK_DEPOSIT,
                INITIAL_IMPORT_DEBT,
                INITIAL_IMPORT_DEPOSIT,
                PAYMENT_GATEWAY_DEPOSIT,
                PERSONAL_BALANCE_CLEAR,
                SPM_DEPOSIT_EVENT,
                VOUCHER_REDEMPTION
        };
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    /**
     * Returns the positional template. For example, TRANSACTION_SETTLEMENT expects the amount, the
     * VAT and the transaction ID as {0}, {1} and {2}.
     */
    public String getDefaultDescription() {
        return defaultDescription;
    }
}
