/*
 * Stores audit events through AuditDao and reads them back by id, or by type plus a map of
 * property values such as the merchant account id and the transaction id. Most lookups go through
 * findEvents and the private last helper. When several events match, the last one in the DAO's
 * list is returned, and null means that none matched. Refund totals, concluded transactions and
 * live reservations are derived by chaining these lookups inside the class-level transaction.
 */
package com.bridalio.vault.service;

import com.google.common.collect.ImmutableMap;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.dao.AuditDao;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.audit.MoneyReservationEvent;
import com.bridalio.vault.domain.audit.MoneyTransferEvent;
import com.bridalio.vault.domain.audit.ReservationCancellationEvent;
import com.bridalio.vault.domain.audit.TransactionCancellationEvent;
import com.bridalio.vault.domain.audit.TransactionEvent;
import com.bridalio.vault.domain.audit.TransactionRefundEvent;
import com.bridalio.vault.domain.audit.TransactionSettlementEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskRefundEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the audit events of the money operations and finds the ones the operations refer to.
 */
@Service
@Transactional
public class AuditService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditService.class);

    @Autowired
    private AuditDao auditDao;

    public void save(AuditEvent event, Metadata metadata) {
        // The metadata is only logged here; it is not passed to the DAO.
        auditDao.save(event);
        LOGGER.debug("Saved audit event [{}] with metadata {}", event.getId(), metadata);
    }

    /**
     * Saves the event and keeps it among the cash desk's events until the next closure.
     */
    public void saveUnclosedCashDeskEvent(CashDeskEvent event, Metadata metadata) {
        save(event, metadata);
        event.getCashDesk().getUnclosedEvents().add(event);
    }

    public ConcludedTransaction getConcludedTransaction(long id) {
        // Loads the event as the base type and then narrows it, so an id that belongs to another
        // event type yields null instead of a ClassCastException; instanceof is also false for
        // null.
        AuditEvent event = auditDao.getEvent(AuditEvent.class, id);
        return event instanceof ConcludedTransaction ? (ConcludedTransaction) event : null;
    }

    public TransactionRefundEvent loadTransactionRefundEvent(Long id) {
        return auditDao.getEvent(TransactionRefundEvent.class, id);
    }

    public CashDeskDepositEvent getCashDeskDepositEvent(long id) {
        return auditDao.getEvent(CashDeskDepositEvent.class, id);
    }

    public CashDeskWithdrawalEvent getCashDeskWithdrawalEvent(long id) {
        return auditDao.getEvent(CashDeskWithdrawalEvent.class, id);
    }

    public CashDeskRefundEvent getCashDeskRefundEvent(long id) {
        return auditDao.getEvent(CashDeskRefundEvent.class, id);
    }

    public FilterResult<ConcludedTransaction> getRefundableTransactions(long customerId, ApiUser merchant, DateTime from, DateTime to,
                                                                        String operation, BaseFilter filter) {
        return auditDao.filterConcludedTransactions(customerId, merchant, from, to, operation, filter);
    }

    /**
     * The amount already refunded of the transaction.
     */
    public BigDecimal getSumOfBalanceChanges(ConcludedTransaction transaction) {
        // Adds up the balance changes of every refund of the transaction, starting from zero. For
        // example, refunds of 5.00 and 2.50 give 7.50, and no refunds give 0. The sign is whatever
        // the events store.
        return getRefundsForConcludedTransaction(transaction).stream()
                .map(TransactionRefundEvent::getBalanceChange)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public List<TransactionRefundEvent> getRefundsForConcludedTransaction(ConcludedTransaction transaction) {
        // Matches on the nested property path transaction.id. ImmutableMap.of rejects null values,
        // so the transaction needs a non-null id.
        return auditDao.findEvents(TransactionRefundEvent.class, ImmutableMap.of("transaction.id", transaction.getId()));
    }

    public ConcludedTransaction getConcludedTransactionForMerchantIdAndTransactionId(Long merchantAccountId, String transactionId) {
        // Prefers the money transfer event and looks for a settlement event only if none exists
        // for this merchant and transaction id. Null is returned when neither exists.
        MoneyTransferEvent payment = getMoneyTransferEvent(merchantAccountId, transactionId);
        return payment != null ? payment : getTransactionSettlementEvent(merchantAccountId, transactionId);
    }

    public TransactionRefundEvent getRefundEventFor(Long merchantAccountId, String requestId) {
        // Refunds are matched by request id within one merchant account; if that request id occurs
        // more than once, the last listed event wins.
        return last(auditDao.findEvents(TransactionRefundEvent.class,
                ImmutableMap.of("merchantAccount.id", merchantAccountId, "requestId", requestId)));
    }

    public MoneyTransferEvent getMoneyTransferEvent(Long merchantAccountId, String transactionId) {
        return getTransactionEvent(MoneyTransferEvent.class, merchantAccountId, transactionId);
    }

    public TransactionSettlementEvent getTransactionSettlementEvent(Long merchantAccountId, String transactionId) {
        return getTransactionEvent(TransactionSettlementEvent.class, merchantAccountId, transactionId);
    }

    public TransactionCancellationEvent getTransactionCancellationEvent(Long merchantAccountId, String transactionId) {
        return getTransactionEvent(TransactionCancellationEvent.class, merchantAccountId, transactionId);
    }

    public MoneyReservationEvent getNonCancelledMoneyReservationEvent(Long merchantAccountId, String transactionId, String reservationId) {
        // Finds the reservations with these three ids, drops each one that a
        // ReservationCancellationEvent points to, and returns the last one left. For example, if
        // reservations A and B exist and A is cancelled, B is returned; if both are cancelled, the
        // result is null. This runs one extra query per reservation found.
        return last(auditDao.findEvents(MoneyReservationEvent.class, reservationProperties(merchantAccountId, transactionId, reservationId))
                .stream()
                .filter(event -> auditDao.findEvents(ReservationCancellationEvent.class,
                        ImmutableMap.of("reservationEvent.id", event.getId())).isEmpty())
                .collect(Collectors.toList()));
    }

    public ReservationCancellationEvent getLastReservationCancellationEvent(Long merchantAccountId, String transactionId, String reservationId) {
        return last(auditDao.findEvents(ReservationCancellationEvent.class,
                reservationProperties(merchantAccountId, transactionId, reservationId)));
    }

    /**
     * ImmutableMap.of throws NullPointerException on a null value, so all three ids must be
     * non-null for the reservation lookups.
     */
    private ImmutableMap<String, Object> reservationProperties(Long merchantAccountId, String transactionId, String reservationId) {
        return ImmutableMap.of("merchantAccount.id", merchantAccountId, "transactionId", transactionId, "reservationId", reservationId);
    }

    private <T extends TransactionEvent> T getTransactionEvent(Class<T> type, Long merchantAccountId, String transactionId) {
        // Shared by the transfer, settlement and cancellation lookups. The type argument alone
        // selects which event table or class is searched.
        return last(auditDao.findEvents(type, ImmutableMap.of("merchantAccount.id", merchantAccountId, "transactionId", transactionId)));
    }

    /**
     * Depends on the order the DAO returns. An empty list gives null rather than an exception.
     */
    private static <T> T last(List<T> events) {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
