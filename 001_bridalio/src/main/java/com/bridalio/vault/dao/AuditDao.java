package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.ConcludedTransaction;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceResetEvent;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface AuditDao extends BaseDao {

    BalanceIncreaseEvent getBalanceIncreaseEvent(Long merchantAccountId, String requestId);

    BalanceDecreaseEvent getBalanceDecreaseEvent(Long merchantAccountId, String requestId);

    BalanceResetEvent getBalanceResetEvent(Long merchantAccountId, String requestId);

    <T extends AuditEvent> T getEvent(Class<T> type, long id);

    /**
     * The events of the type whose properties (paths such as "merchantAccount.id" allowed) have the given values, oldest first.
     */
    <T extends AuditEvent> List<T> findEvents(Class<T> type, Map<String, Object> propertyValues);

    /**
     * The customer's charges (payments and settlements) of the merchant (any merchant when null) between the dates,
     * whose description contains the text (when not blank).
     */
    FilterResult<ConcludedTransaction> filterConcludedTransactions(long customerId, ApiUser merchant, DateTime from, DateTime to,
                                                                   String description, BaseFilter filter);
}
