/*
 * Lists the error conditions of the vault domain, each tied to one message id that
 * LocalizedResource exposes through getMessageId. Most constants wrap an English sentence in
 * L10n.messageId, while others pass a string straight to the constructor, either a dotted key like
 * "error.invalid-charge-id" or a plain sentence. Positional placeholders {0}, {1} and {2} mark
 * values the caller supplies in that order when the message is formatted. The enum holds no
 * behaviour beyond storing and returning the id, so a caller picks a constant and supplies the
 * arguments its text expects.
 */
package com.bridalio.vault.exception;

import com.bridalio.gettext.L10n;
import com.bridalio.gettext.LocalizedResource;

import static com.bridalio.gettext.L10n.messageId;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or reordering
 * constants changes what anything relying on ordinals sees; appending at the end keeps the
 * existing ordinals.
 */
public enum ErrorMessageKey implements LocalizedResource {
    /**
     * Takes one argument, the subject GUID, at {0}. Most GUID and ID lookups below, such as
     * INVALID_SUBJECT_GUID and INVALID_USER_GUID, follow the same single-argument pattern.
     */
    ENTITLEMENT_NOT_FOUND(messageId("An entitlement has not been found for the given subject GUID '{0}'.")),
    UNSUPPORTED_ENTITLEMENT(messageId("The entitlement NONE is not supported.")),
    /**
     * Names three uniqueness rules in one message, while INVALID_ENTITLEMENT_SUMMARY on the next
     * line names only the summary rule, so the two constants carry distinct ids.
     */
    INVALID_ENTITLEMENT_DATA(messageId("The entitlement summary, group IDs and usernames must be unique.")),
    INVALID_ENTITLEMENT_SUMMARY(messageId("An entitlement summary must be unique.")),
    INVALID_GROUP_MAPPING_VALUE(messageId("A list of group IDs has to be a list of numbers.")),
    /**
     * Needs two arguments in order: the GUID at {0}, then the lookup key at {1}. The text is split
     * across two concatenated literals, which join at compile time into one string.
     */
    CUSTOMER_AUTOCREATION_FAILED(messageId("The entitlement has failed to automatically create a customer " +
            "because a customer with GUID '{0}' or lookupKey '{1}' already exists.")),
    ENTITLEMENT_MAPPING_NOT_FOUND(messageId("No entitlement mapping found for the given subject GUID '{0}'.")),
    INVALID_SUBJECT_GUID(messageId("Subject with GUID '{0}' does not exist.")),
    SHARED_SUBJECT_FOR_GROUP_NOT_FOUND(messageId("Shared subject with the cost center number '{0}' does not exist.")),
    INVALID_CUSTOMER_ID(messageId("No user with external ID '{0}' found.")),
    INVALID_CUSTOMER_ID_DUPLICATE(messageId("Customer with the external ID '{0}' already exists.")),
    INVALID_CUSTOMER(messageId("Username '{0}' does not match the external ID '{1}'.")),
    INVALID_CUSTOMER_GUID(messageId("The list contains an invalid GUID. Customer with this GUID is not enabled or does not exist.")),
    INVALID_CUSTOMER_NAME(messageId("No user with name '{0}' found.")),
    INVALID_CUSTOMER_CARD_NUMBER(messageId("No user with card number '{0}' found.")),
    INVALID_CUSTOMER_LOOKUP_KEY(messageId("Customer with username '{0}' does not exist.")),
    /**
     * Passes a dotted key directly instead of a sentence through messageId, so the stored id is
     * the key itself; INVALID_RESERVATION_ID, INVALID_CHARGE_ID and the other "error." constants
     * do the same.
     */
    CUSTOMER_ALREADY_HAS_VIRTUAL_ACCOUNT("error.customer-already-has-account-for-this-merchant"),
    CANNOT_REMOVE_CUSTOMER_WITH_RESERVATIONS(messageId(
            "Settle or cancel open reservations before deleting customer with username '{0}'.")),
    CUSTOMER_IMPORT_NON_UNIQUE_CUSTOMER(messageId("Customer with guid '{0}' and lookup key '{1}' is a duplicate.")),
    CUSTOMER_IMPORT_INVALID_FILE_FORMAT(messageId("Invalid customer import file. Line ['{0}'] is not valid.")),
    CUSTOMER_IMPORT_INVALID_GUID(messageId("Invalid customer GUID '{0}'.")),
    CUSTOMER_IMPORT_INVALID_LOOKUP_KEY(messageId("Invalid customer username '{0}'.")),
    CUSTOMER_IMPORT_INVALID_NAME(messageId("Invalid customer name '{0}'.")),
    CUSTOMER_IMPORT_INVALID_STATE(messageId("Invalid customer state '{0}'.")),
    INVALID_USER_LOOKUP_KEY(messageId("User with username '{0}' does not exist.")),
    INVALID_USER_GUID(messageId("A user with GUID '{0}' does not exist.")),
    /**
     * INVALID_QUOTA_GUIDS, like INVALID_RECHARGE_IDS further down, has a single {0}, so the caller
     * combines several identifiers into one argument, such as a joined string.
     */
    INVALID_QUOTA_GUIDS(messageId("Several quota guids '{0}' do not match a quota.")),
    INVALID_MONEY_ACCOUNT_ID(messageId("Invalid account ID '{0}'.")),
    INVALID_MONEY_ACCOUNT_NAME(messageId("Account with the name already exists.")),
    /**
     * Expects the required state at {0} and the actual state at {1}; swapping the arguments puts
     * them in the wrong roles. INVALID_VOUCHER_STATE and INVALID_RECHARGING_SESSION_STATE use the
     * same order.
     */
    INVALID_MONEY_ACCOUNT_STATE(messageId("Invalid account status. Should be '{0}' but is '{1}'.")),
    INVALID_MONEY_ACCOUNT_TYPE(messageId("Invalid account type")),
    UNAUTHORIZED_MONEY_ACCOUNT_ACCESS(messageId("Unauthorized account access")),
    INVALID_CASH_DESK_ID(messageId("No cash desk with ID '{0}' found.")),
    INVALID_CASH_DESK_STATE(messageId("Invalid cash desk status: '{0}'")),
    INVALID_CASH_DESK_CLOSURE_ID(messageId("No closure with ID '{0}' found.")),
    UNAUTHORIZED_CASH_DESK_ACCESS(messageId("Unauthorized cash desk access")),
    INVALID_MERCHANT_STATE(messageId("Invalid merchant status")),
    INVALID_OPERATOR_ID(messageId("No operator with ID '{0}' found.")),
    INVALID_CASH_DESK_OPERATOR_STATE(messageId("Invalid cash desk operator status")),
    INVALID_CASH_DESK_TYPE(messageId("Invalid cash desk type")),
    NO_PAYMENT_ACCOUNT_FOR_CARD_NUMBER(messageId("The user has no credit account assigned.")),
    INVALID_RECEIPT_ID(messageId("Invalid receipt ID")),
    /**
     * Takes the requested amount first and the smallest withdrawable amount second; passing 25
     * then 10 places 25 at {0} and 10 at {1}.
     */
    AMOUNT_NOT_MULTIPLE_OF_SMALLEST_WITHDRAWABLE(messageId("Amount '{0}' has to be a multiple of the smallest " +
            "withdrawable amount '{1}'.")),
    INSUFFICIENT_ACCOUNT_BALANCE(messageId("Insufficient account balance")),
    INSUFFICIENT_CASH_DESK_BALANCE(messageId("Insufficient cash desk balance")),
    REFUND_NOT_ALLOWED(messageId("Refunds are not allowed")),
    EMPTY_OPENED_ACCOUNTS(messageId("No open customer in the session")),
    SHOW_ACCOUNT_HISTORY_DISABLED(messageId("Displaying customer history is not allowed for this cash desk.")),
    CASHDESK_OPENED_BY_ANOTHER_OPERATOR(messageId("Cash desk '{0}' is manned by another operator.")),
    CASHDESK_NAME_ALREADY_EXIST(messageId("A cash desk with the name {0} you have entered already exists.")),
    OPEN_ACCOUNT_CLOSED(messageId("Customer's open account has been closed.")),
    INVALID_RESERVATION_ID("error.invalid-reservation-id"),
    INVALID_CHARGE_ID("error.invalid-charge-id"),
    /**
     * Takes three arguments in order: the reservation ID, the transaction ID, then the API user
     * ID.
     */
    INVALID_RESERVATION(messageId("Invalid reservation ID '{0}' for given transaction ID '{1}' and API user ID '{2}'.")),
    INVALID_TRANSACTION(messageId("Transaction '{0}' not found.")),
    /**
     * Uses {2} for the number of transactions found, so callers pass the transaction ID, the API
     * user ID and the count, in that order.
     */
    TOO_MANY_TRANSACTIONS_WITH_SAME_IDENTIFIER(messageId("There should be only 1 transaction with ID '{0}' for " +
            "API user with ID '{1}'. Current count is '{2}'.")),
    DEPOSIT_EXCEEDS_LIMIT(messageId("Deposit failed. Permitted balance maximum has been exceeded. " +
            "In case of questions contact your administrator.")),
    INVALID_DEBT_ID(messageId("No debt with ID '{0}' found.")),
    SETTLED_TRANSACTION(messageId("Operation cannot be performed. The transaction '{0}' for API user '{1}' " +
            "has already been settled.")),
    CANCELLED_TRANSACTION(messageId("Operation cannot be performed. The transaction ''{0}'' for API user ''{1}'' " +
            "has already been cancelled.")),
    /**
     * DUPLICATE_TRANSACTION_ID, NONEXISTENT_RESERVATION_ID, INSUFFICIENT_BALANCE and
     * OVERDRAW_FORBIDDEN all pass the same literal, so their getMessageId values are equal and do
     * not tell the four conditions apart.
     */
    DUPLICATE_TRANSACTION_ID("TODO"),
    NONEXISTENT_RESERVATION_ID("TODO"),
    INSUFFICIENT_BALANCE("TODO"),
    OVERDRAW_FORBIDDEN("TODO"),
    RESERVATION_ERROR(messageId("An error occurred during the reservation processing.")),
    UNKNOWN_TRANSACTION_STATUS(messageId("Unknown transaction status")),
    INVALID_VOUCHER_CODE(messageId("Voucher code '{0}' does not exist.")),
    INVALID_VOUCHER_STATE(messageId("Invalid voucher state. Should be '{0}' but is '{1}'.")),
    VOUCHER_EXPIRED(messageId("Voucher has expired.")),
    INVALID_VOUCHER_AMOUNT(messageId("Voucher amount {0} has to be greater than 0.")),
    INVALID_VOUCHER_EXPIRATION_DATE(messageId("Expiration date must be in the future.")),
    INVALID_GENERATE_VOUCHER_AMOUNT(messageId("The rounded amount ['{0}'] of generated vouchers has to be greater than 0.")),
    VOUCHER_IMPORT_INVALID_CODE(messageId("Voucher code '{0}' is invalid.")),
    VOUCHER_IMPORT_NON_UNIQUE_CODE(messageId("Voucher with code '{0}' is a duplicate.")),
    /**
     * Takes the lower bound, the upper bound and then the rejected amount, in that order.
     */
    VOUCHER_IMPORT_INVALID_AMOUNT(messageId("Invalid voucher amount. Amount must be between '{0}' and '{1}', but was '{2}'.")),
    VOUCHER_IMPORT_INVALID_FILE_FORMAT(messageId("Invalid voucher import file. Line ['{0}'] is not valid.")),
    VOUCHER_IMPORT_INVALID_DATE(messageId("Invalid voucher import date. Date must be in the future, but was '{0}'.")),
    VOUCHER_IMPORT_INVALID_DATE_FORMAT(messageId("Error during processing of input file. Expiration date '{0}' has invalid format.")),
    VOUCHER_TEMPLATE_UNSUPPORTED_FILE(messageId("The uploaded voucher template file does not have the supported format.")),
    VOUCHER_TEMPLATE_PROCESSING(messageId("An error occurred while processing the voucher template.")),
    /**
     * Braces that hold a dotted name, like {system.paymentMachine.prefix}, differ from the
     * numbered placeholders; only {0} takes a caller-supplied value here, the IP address.
     */
    INVALID_SPM_IP_ADDRESS(messageId("Invalid {system.paymentMachine.prefix} Payment Machine IP address '{0}'.")),
    INVALID_SPM_ID("error.invalid-payment-machine-id"),
    INVALID_SPM_SERIAL_NUMBER(messageId("Invalid {system.paymentMachine.prefix} Payment Machine serial number '{0}'.")),
    SPM_NAME_ALREADY_EXISTS(messageId("A {system.paymentMachine.prefix} Payment Machine with the name you have " +
            "entered already exists.")),
    INVALID_RECHARGE_ID(messageId("No recharge with ID '{0}' found.")),
    INVALID_RECHARGE_IDS(messageId("Some recharge ids '{0}' do not match a periodic recharge.")),
    INVALID_RECHARGE_NAME("error.invalid-recharge-name"),
    INVALID_RECHARGING_SESSION_ID(messageId("No recharging session with ID '{0}' found.")),
    INVALID_INCOME_ID(messageId("No deposit using {system.paymentMachine.prefix} Payment Machine with ID '{0}' found.")),
    INVALID_RECHARGING_SESSION_STATE(messageId("Recharging session is in wrong status. Expected '{0}', current '{1}'.")),
    INVALID_USER_SESSION_ID(messageId("No user session with ID '{0}' found.")),
    UNSUPPORTED_CURRENCY_REQUESTED(messageId("{system.paymentMachine.prefix} Payment Machine requests unsupported currency.")),
    DEVICE_NOT_AUTHORIZED("error.device-not-authorized"),
    CARD_REGISTRATION_REQUIRED("error.card-registration-required"),
    CARD_REGISTRATION_FAILED("error.card-registration-failed"),
    INTERNAL_ERROR(messageId("Internal error")),
    INSUFFICIENT_LICENSE(messageId("Insufficient license")),
    INVALID_LICENSE(messageId("Invalid license key")),
    LICENSE_WRONG_FINAL_STATE("error.wrong-final-state"),
    LICENSE_INTEGRITY_KEY("error.integrity-key"),
    LICENSE_INVALID_FLOW(messageId("Licensing process expired. Try it again.")),
    INVALID_FLOW_STATE(messageId("You are not in the right step of the activation process to perform this action.")),
    BLANK_ACTIVATION_CODE(messageId("Activation code cannot be blank.")),
    /**
     * FAILED_TO_ACTIVATE_PAYMENT_SYSTEM and its _TIMEOUT counterpart share the same first sentence
     * and differ only in the advice after it, which is enough to give each a distinct message id.
     */
    FAILED_TO_ACTIVATE_PAYMENT_SYSTEM(messageId("{system.paymentSystem.name} activation failed. " +
            "Check your activation code.")),
    FAILED_TO_ACTIVATE_PAYMENT_SYSTEM_TIMEOUT(messageId("{system.paymentSystem.name} activation failed. " +
            "Check your internet connection (e.g. proxy settings).")),
    PAYMENT_GATEWAY_CONNECTION_ALREADY_EXISTS(messageId("Payment gateway connection already exists.")),
    PAYMENT_GATEWAY_INTEGRATION_FAILURE(messageId("Plug-in for payment gateway could not be reached.")),
    PAYMENT_GATEWAY_UNSUPPORTED_AMOUNT(messageId("The decimal deposit amount is not supported by the selected " +
            "gateway or currency.")),
    INVALID_PAYMENT_GATEWAY_ID(messageId("No payment gateway provided.")),
    INVALID_API_USER_ID(messageId("No API user with ID '{0}' found.")),
    DIFFERENT_PASSWORDS(messageId("Values of fields 'Password' and 'Confirm password' have to be the same.")),
    INVALID_PASSWORD(messageId("Password has invalid format.")),
    API_USER_NAME_ALREADY_EXISTS(messageId("API user with the name you have entered already exists.")),
    /**
     * MAXIMUM_INITIAL_BALANCE and INITIAL_BALANCE_TOO_LOW describe the two bounds on an initial
     * balance: at least 0 and at most the maximum account balance.
     */
    MAXIMUM_INITIAL_BALANCE(messageId("The initial account balance cannot be greater than the maximum account balance.")),
    INITIAL_BALANCE_TOO_LOW(messageId("The initial balance has to be greater or equal to 0.")),
    START_DATE_CANNOT_BE_IN_THE_PAST(messageId("Start date cannot be in the past.")),
    PERIODIC_RECHARGE_NAME_ALREADY_EXIST(messageId("A periodic recharge with the name {0} you have entered already exists.")),
    REMOVE_RECHARGE_ASSIGNED_TO_ENTITLEMENT(messageId("The used periodic recharge cannot be removed because it is being used by one or more entitlements.")),
    EXTERNAL_PAYMENT_SYSTEM_EXCEPTION(messageId("An error occurred during communication with an external payment system. Check your input parameters.")),
    INVALID_EMAIL_ADDRESS(messageId("Email address '{0}' has an invalid format.")),
    NOTIFICATION_PERIOD_ERROR(messageId("An error occurred while setting the notification period " +
            "for sending the account statement.")),
    TEMPLATE_ERROR(messageId("The notification body contains an error.")),
    TEMPLATE_PARSER_ERROR(messageId("The notification body contains unexpected character close to {0}.")),
    /**
     * Has a single {0}, so the caller combines all unknown variable names into one argument.
     */
    TEMPLATE_UNKNOWN_VARIABLES(messageId("The notification body contains unknown variables: {0}")),
    /**
     * INVALID_RESERVATION_GUID and INVALID_REQUEST_GUID store plain sentences without messageId,
     * so the sentence itself becomes the id.
     */
    INVALID_RESERVATION_GUID("Invalid reservation guid"),
    INVALID_REQUEST_GUID("Invalid request guid"),
    /**
     * NULL_ARGUMENT and BLANK_ARGUMENT wrap identical text, so both return the same message id
     * even though they are separate constants with different names and ordinals.
     */
    NULL_ARGUMENT(messageId("Form contains empty required value.")),
    BLANK_ARGUMENT(messageId("Form contains empty required value.")),
    INVALID_ARGUMENT(messageId("Invalid argument")),
    INVALID_STATE(messageId("Invalid status '{0}'.")),
    INVALID_VALUE(messageId("Invalid value '{0}'.")),
    USER_MANAGEMENT_COMMUNICATION(messageId("An error occurred during communication with the user management system.")),
    /**
     * Like the GUID entries above, stores its sentence directly instead of passing it through
     * messageId.
     */
    PULL_CONFIGURATION_ERROR("An error occurred during processing of pulled configuration values."),
    /**
     * Calls the same static messageId through its class name instead of the static import; the
     * result is identical.
     */
    AMOUNT_TOO_LOW(L10n.messageId("Amount has to be greater than 0."));

    /**
     * Holds the value given to the constructor, either what messageId returned or a literal
     * string. It is final, so it never changes after the constant is created.
     */
    private final String messageId;

    /**
     * Enum constructors are implicitly private, so the constants listed above are the only
     * instances; each constant's argument is stored here once, during class initialization.
     */
    ErrorMessageKey(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Returns the stored id unchanged to satisfy LocalizedResource, so any lookup or formatting
     * happens in the code that reads it.
     */
    @Override
    public String getMessageId() {
        return messageId;
    }
}
