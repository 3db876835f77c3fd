/*
 * Contract for cash desk work by operators. It covers opening and closing a desk, moving money
 * between the desk and a customer's personal account or merchant-specific virtual account,
 * refunding charges, moving money into and out of the desk itself, performing closures and
 * redeeming vouchers. The operation methods identify the operator by GUID, and the money
 * operations also take the cash desk id and request Metadata. The remaining methods look up desks,
 * closures, receipts, charges, operators and unclosed events; several of them are paged through
 * BaseFilter and FilterResult.
 */
package com.bridalio.vault.service.cashdesk;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.balancemanagement.BalanceDecreaseEvent;
import com.bridalio.vault.domain.balancemanagement.BalanceIncreaseEvent;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.domain.cashdesk.Charge;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskRefundEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;

public interface CashDeskService {

    void openCashDesk(long cashDeskId, String operatorGuid);

    void closeCashDesk(long cashDeskId, String operatorGuid);

    /**
     * Personal-account deposits and withdrawals return cash desk audit events of the same types
     * that getDepositReceipt and getWithdrawalReceipt return.
     */
    CashDeskDepositEvent depositMoneyIntoCustomerPersonalAccount(long cashDeskId, String customerGuid, BigDecimal amount,
                                                                 String operatorGuid, Metadata metadata);

    /**
     * The virtual-account variants take the merchant's id to pick the account, and they return
     * balance events instead of cash desk events.
     */
    BalanceIncreaseEvent depositMoneyIntoCustomerVirtualAccount(long cashDeskId, String customerGuid, Long merchantId,
                                                                BigDecimal amount, String operatorGuid, Metadata metadata);

    BalanceDecreaseEvent withdrawMoneyFromCustomerVirtualAccount(long cashDeskId, String customerGuid, Long merchantId,
                                                                 BigDecimal amount, String operatorGuid, Metadata metadata);

    CashDeskWithdrawalEvent withdrawMoneyFromCustomerAccount(long cashDeskId, String customerGuid, BigDecimal amount,
                                                             String operatorGuid, Metadata metadata);

    /**
     * The charge is identified by id for the given customer; the amount is passed separately from
     * the charge, and the reason is free text.
     */
    CashDeskRefundEvent refundCharge(long cashDeskId, String customerGuid, long chargeId, BigDecimal amount,
                                     String operatorGuid, String reason, Metadata metadata);

    /**
     * Movements of the desk's own cash take a purpose text, involve no customer and return
     * nothing.
     */
    void depositMoneyIntoCashDesk(long cashDeskId, BigDecimal amount, String purpose, String operatorGuid,
                                  Metadata metadata);

    void withdrawMoneyFromCashDesk(long cashDeskId, BigDecimal amount, String purpose, String operatorGuid,
                                   Metadata metadata);

    CashDeskClosure performCashDeskClosure(long cashDeskId, String operatorGuid);

    List<CashDesk> getAssignedCashDesks(String operatorGuid);

    CashDesk getAssignedCashDesk(long cashDeskId, String operatorGuid);

    FilterResult<CashDesk> getAssignedCashDesks(String operatorGuid, BaseFilter filter);

    CashDesk getOpenCashDesk(long cashDeskId, String operatorGuid);

    CashDesk getCashDesk(long cashDeskId);

    CashDeskClosure getClosure(long id);

    FilterResult<Charge> getChargesForCurrentPeriod(Customer customer, ApiUser merchant, DateTime from, DateTime to,
                                                    String operation, BaseFilter filter);

    CashDeskDepositEvent getDepositReceipt(long receiptId);

    CashDeskWithdrawalEvent getWithdrawalReceipt(long receiptId);

    CashDeskRefundEvent getRefundReceipt(long receiptId);

    FilterResult<CashDeskClosure> getClosures(Long cashdeskId, Long operatorId, DateTime fromDateTime,
                                              DateTime toDateTime, BaseFilter filter);

    /**
     * Paged by an explicit page size and page number rather than a BaseFilter;
     * getOperatorClosureCount gives the total for the same operator.
     */
    List<CashDeskClosure> getOperatorClosures(String operatorGuid, int pageSize, int page);

    Long getOperatorClosureCount(String operatorGuid);

    CashDeskOperator getOperator(Long operatorId);

    List<CashDeskOperator> getOperators();

    FilterResult<CashDesk> getCashDesks(BaseFilter filter);

    CashDeskOperator getOperatorByGuid(String operatorGuid);

    /**
     * Unlike the other customer operations, this one identifies the customer by id rather than by
     * GUID.
     */
    VoucherRedemptionEvent redeemVoucher(String voucherCode, Long customerId, Long cashDeskId, String operatorGuid,
                                         Metadata metadata);

    /**
     * Takes the CashDesk entity itself and narrows its unclosed events by a time range and a list
     * of event types.
     */
    FilterResult<CashDeskEvent> getUnclosedEvents(CashDesk cashDesk, DateTime from, DateTime to,
                                                  List<CashDeskEventType> operationTypes, BaseFilter filter);
}
