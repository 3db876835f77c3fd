package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.ReservationCancellationRequester;
import com.bridalio.vault.service.transaction.TransactionInfo;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

/**
 * Entry points addressed by customer GUID, or by merchant id plus the caller's transaction id.
 * Amounts are BigDecimal, so compare them with compareTo: 10.0 and 10.00 differ under equals.
 */
public interface TransactionProcessingService {

    /**
     * Pay for a transaction or part of a transaction.
     *
     * @param customerGuid                representation of a customer
     * @param userId                      id of the user who makes the payment, may be null
     * @param merchantId                  representation of a merchant
     * @param transactionId               original external transaction id
     * @param amount                      amount to be paid
     * @param description                 transaction description
     * @param metadata                    metadata associated with the transaction
     * @return information about the updated transaction
     */
    TransactionInfo pay(final String customerGuid, final String userId, final Long merchantId, final String transactionId, final BigDecimal amount, final String description, final Metadata metadata);

    TransactionInfo payWithDebt(final String customerGuid, final String userId, final Long merchantId, final String transactionId, final BigDecimal amount, final String description,
                                final Metadata metadata);

    /**
     * Reserves an amount from the customer's account of specific transaction for specific form of payment.
     *
     * @param customerGuid      representation of a customer
     * @param userId            id of the user who makes the reservation, may be null
     * @param merchantId        representation of a merchant
     * @param transactionId     caller specified transaction id for reservation
     * @param reservationId     reservation id unique in a context of a transaction
     * @param amount            amount to be reserved
     * @param description       reservation description
     * @param metadata          metadata associated with the reservation
     * @return information about the updated transaction
     */
    @Deprecated
    TransactionInfo reserve(final String customerGuid, final String userId, final Long merchantId, final String transactionId, final String reservationId, final BigDecimal amount, final String description, final Metadata metadata);

    /**
     * Reserves an amount from the customer's account for possible later expense.
     *
     * @param customerGuid      representation of a customer
     * @param userId            id of the user who makes the reservation, may be null
     * @param merchantId        representation of a merchant
     * @param transactionId     caller specified transaction id for reservation
     * @param reservationId     reservation id unique in a context of a transaction
     * @param amount            amount to be reserved
     * @param description       reservation description
     * @param metadata          metadata associated with the reservation
     * @return information about the updated transaction
     */
    TransactionInfo microReserve(final String customerGuid, final String userId, final Long merchantId, final String transactionId, final String reservationId, final BigDecimal amount, final String description, final Metadata metadata);

    /**
     * Reserves an amount from the customer's account for multiple possible unspecified usage.
     *
     * @param customerGuid      representation of a customer
     * @param merchantId        representation of a merchant
     * @param transactionId     unique customer identification of the transaction
     * @param amount            amount to be reserved
     * @param description       reservation description
     * @param metadata          metadata associated with the reservation
     * @return information about the updated transaction
     */
    TransactionInfo clearingReserve(final String customerGuid, final Long merchantId, final String transactionId, final BigDecimal amount, final String description, final Metadata metadata);

    /**
     * Settle an already existing transaction.
     *
     * @param userId        id of the user who settles the transaction, may be null
     * @param merchantId    representation of a merchant
     * @param transactionId unique customer identification of the transaction
     * @param amount        final amount to be settled
     * @param description   settlement description
     * @param metadata      metadata associated with the settlement
     * @return information about the updated transaction
     */
    TransactionInfo settle(final String userId, final Long merchantId, final String transactionId, final BigDecimal amount, final String description, final Metadata metadata);

    /**
     * Cancel a transaction.
     *
     * @param userId        id of the user who cancels the transaction, may be null
     * @param merchantId    representation of a merchant
     * @param transactionId unique customer identification of the transaction
     * @param description   human-readable description of the cancellation operation
     * @param metadata      metadata associated with the cancellation
     * @return information about the updated transaction
     */
    TransactionInfo cancelTransaction(final String userId, final Long merchantId, final String transactionId, final String description, final Metadata metadata);

    /**
     * Cancel a reservation.
     *
     * @param merchantId    representation of a merchant
     * @param transactionId unique customer identification of the transaction
     * @param reservationId unique identifier of the reservation
     * @param description   human-readable description of the cancellation operation
     * @param metadata      metadata associated with the cancellation
     * @return information about the updated transaction
     */
    TransactionInfo cancelReservation(final Long merchantId, final String transactionId, final String reservationId, final String description, final ReservationCancellationRequester requester, final Metadata metadata);

    /**
     * This takes a customer GUID, while the balance queries below take a Customer.
     * supportsDebtSettlement tells whether an explicit call is needed.
     */
    void settleDebts(String customerGuid, Metadata metadata);

    BigDecimal getPersonalAccountBalance(Customer customer, Metadata metadata);

    /**
     * Unlike getPersonalAccountBalance, this also takes the calling ApiUser.
     */
    BigDecimal getBalanceForMerchant(Customer customer, ApiUser apiUser, Metadata metadata);

    /**
     * There is no customer argument: the refund is addressed by merchant and transaction id, with
     * requestId as a separate identifier. supportsRefunds tells whether refunds are available.
     */
    TransactionInfo refund(final Long merchantId, final String transactionId, final String requestId, final BigDecimal refundAmount, final String description, final Metadata metadata);

    /**
     * Determines whether configured payment system requires explicit debt settlement.
     *
     * @return if explicit call to {@link #settleDebts(String, Metadata)} is required.
     */
    boolean supportsDebtSettlement();

    /**
     * Determines whether configured payment system supports refunds.
     *
     * @return if refunds are supported.
     */
    boolean supportsRefunds();

    /**
     * Closes all the open transactions for particular customer.
     */
    void cancelAllOpenTransactions(Customer customer, Metadata metadata);
}
