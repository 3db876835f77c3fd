package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Persistence for cash desks, their closures, operators and unclosed events.
 */
public interface CashDeskDao extends BaseDao {

    CashDesk getCashDesk(long cashDeskId);

    /**
     * The row stays write-locked until the transaction ends.
     */
    CashDesk getWriteLockedCashDesk(long cashDeskId);

    /**
     * The OPEN and CLOSED cash desks.
     */
    FilterResult<CashDesk> getActiveCashDesks(BaseFilter filter);

    /**
     * The OPEN and CLOSED cash desks assigned to the operator.
     */
    FilterResult<CashDesk> getAssignedCashDesks(CashDeskOperator operator, BaseFilter filter);

    CashDeskClosure getCashDeskClosure(long closureId);

    /**
     * Null arguments are not applied. fromDate bounds the closure's start (inclusive) and toDate
     * bounds its end (exclusive).
     */
    FilterResult<CashDeskClosure> getCashDeskClosures(Long cashDeskId, Long operatorId, DateTime fromDate, DateTime toDate,
                                                      BaseFilter filter);

    CashDeskOperator getCashDeskOperator(Long operatorId);

    /**
     * Null when no operator has the id; throws if several do.
     */
    CashDeskOperator getCashDeskOperatorByExternalId(String externalId);

    List<CashDeskOperator> getCashDeskOperators();

    /**
     * The operator's closures, latest first; page counts from 1.
     */
    List<CashDeskClosure> getOperatorClosures(CashDeskOperator operator, int pageSize, int page);

    Long getOperatorClosureCount(CashDeskOperator operator);

    /**
     * The latest closure of the cash desk, or null.
     */
    CashDeskClosure getPreviousClosureFor(CashDesk cashDesk);

    /**
     * The cash desk's unclosed events (aliased "event"); null criteria are not applied.
     */
    FilterResult<CashDeskEvent> getUnclosedEvents(Long cashDeskId, DateTime fromDate, DateTime toDate,
                                                  List<CashDeskEventType> types, BaseFilter filter);
}
