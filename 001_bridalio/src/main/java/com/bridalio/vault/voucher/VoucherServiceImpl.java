/*
 * Redeems vouchers by depositing their amount for a customer through three entry points: cash
 * desk, self service and API. All three share one pattern: look up and lock the voucher by code,
 * resolve the customer and, at the cash desk, the desk and operator, then check that the voucher
 * is NEW and unexpired. After that they call the deposit service, mark the voucher redeemed and
 * persist it. Class-level @Transactional runs each public method in a Spring transaction, so a
 * call's lookups, deposit and voucher update share one transaction. expireVouchers hands bulk
 * expiry to the DAO.
 */
package com.bridalio.vault.voucher;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskOperator;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.web.util.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class VoucherServiceImpl implements VoucherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoucherServiceImpl.class);

    private VoucherDao voucherDao;
    private PersonalDepositAndWithdrawalService depositAndWithdrawalService;

    @Autowired
    public VoucherServiceImpl(VoucherDao voucherDao, PersonalDepositAndWithdrawalService depositAndWithdrawalService) {
        this.voucherDao = voucherDao;
        this.depositAndWithdrawalService = depositAndWithdrawalService;
    }

    @Override
    public VoucherRedemptionEvent redeemVoucherFromCashdesk(String voucherCode, Long customerId, Long cashDeskId, String operatorExternalId, Metadata metadata) {
        Voucher voucher = findVoucherByCode(voucherCode);
        Customer customer = findCustomerById(customerId);
        CashDesk cashDesk = getCashDesk(cashDeskId);
        CashDeskOperator cashDeskOperator = getCashDeskOperator(operatorExternalId);

        validateVoucher(voucher);

        VoucherRedemptionEvent event = depositAndWithdrawalService.voucherCashDeskDeposit(customer, voucher.getAmount(), null, voucher, cashDesk, cashDeskOperator, metadata);
        voucher.redeem();
        voucherDao.update(voucher);

        return event;
    }

    @Override
    public VoucherRedemptionEvent redeemVoucherThroughSelfService(String voucherCode, Long customerId, Metadata metadata) {
        Voucher voucher = findVoucherByCode(voucherCode);
        Customer customer = findCustomerById(customerId);

        validateVoucher(voucher);

        VoucherRedemptionEvent event = depositAndWithdrawalService.voucherSelfServiceDeposit(customer, voucher.getAmount(), null, voucher, metadata);
        voucher.redeem();
        voucherDao.update(voucher);

        return event;
    }

    @Override
    public void expireVouchers() {
        // The expiry itself happens in the DAO. The log line is written only when that call
        // returns without throwing.
        voucherDao.expireVouchers();
        LOGGER.info("Vouchers eligible for expiration were expired.");
    }

    @Override
    public void redeemVoucherThroughAPI(String voucherCode, String customerGuid, VoucherState state, Metadata metadata) {
        Validate.notBlank(customerGuid, "customerGuid cannot be blank");
        Validate.isTrue(state == VoucherState.REDEEMED, ErrorMessageKey.INVALID_VOUCHER_STATE, "state must be REDEEMED");

        Voucher voucher = findVoucherByCode(voucherCode);
        validateVoucher(voucher);

        Customer customer = findCustomerByGuid(customerGuid);

        depositAndWithdrawalService.voucherSelfServiceDeposit(customer, voucher.getAmount(), null, voucher, metadata);
        voucher.redeem();
        voucherDao.update(voucher);
    }

    private void validateVoucher(Voucher voucher) {
        // The voucher must still be NEW. An already redeemed voucher is rejected with
        // INVALID_VOUCHER_STATE, which stops a second redemption of the same code.
        Validate.isTrue(voucher.getState() == VoucherState.NEW,
                ErrorMessageKey.INVALID_VOUCHER_STATE,
                "Voucher in wrong state. Expected [%s], actual [%s]", VoucherState.NEW, voucher.getState());

        // A null expiration date means the voucher never expires. isAfter is strict, so a voucher
        // whose expiration equals the current UTC instant counts as expired.
        Validate.isTrue(voucher.getExpirationDate() == null || voucher.getExpirationDate().isAfter(DateUtil.nowUtc()),
                ErrorMessageKey.VOUCHER_EXPIRED, "Voucher expired.");
    }

    private Voucher findVoucherByCode(String voucherCode) {
        Validate.notBlank(voucherCode, "voucherCode cannot be blank");
        Voucher voucher = voucherDao.findByCode(voucherCode);
        if (voucher == null) {
            throw new EntityNotFoundException("Voucher for code [%s] not found.", ErrorMessageKey.INVALID_VOUCHER_CODE, voucherCode);
        }
        // Lock the voucher so that concurrent redemptions of the same code are serialized.
        voucherDao.lock(voucher);
        return voucher;
    }

    private Customer findCustomerById(Long customerId) {
        Validate.notNull(customerId, "customerId cannot be null");

        Customer customer = voucherDao.findCustomerById(customerId);
        if (customer == null) {
            throw new EntityNotFoundException("Customer id [%d] not found.", ErrorMessageKey.INVALID_CUSTOMER_ID, customerId);
        }
        return customer;
    }

    private Customer findCustomerByGuid(String customerGuid) {
        Customer customer = voucherDao.findCustomerByGuid(customerGuid);
        // A GUID with no match fails through Validate.notNull rather than EntityNotFoundException,
        // so callers see a different error than from the id-based lookups.
        Validate.notNull(customer, "Customer for guid [%s] not found", customerGuid);

        return customer;
    }


    private CashDesk getCashDesk(Long cashDeskId) {
        Validate.notNull(cashDeskId, "cashDeskIds cannot be null");

        CashDesk cashDesk = voucherDao.findCashDeskById(cashDeskId);
        if (cashDesk == null) {
            throw new EntityNotFoundException("CashDesk id [%d] not found.", ErrorMessageKey.INVALID_CASH_DESK_ID, cashDeskId);
        }
        return cashDesk;
    }

    private CashDeskOperator getCashDeskOperator(String operatorExternalId) {
        // A missing operator becomes an EntityNotFoundException with INVALID_OPERATOR_ID that
        // carries the external id.
        CashDeskOperator cashDeskOperator = voucherDao.findCashDeskOperatorByExternalId(operatorExternalId);
        if (cashDeskOperator == null) {
            throw new EntityNotFoundException("CashDeskOperator id [%s] not found.", ErrorMessageKey.INVALID_OPERATOR_ID, operatorExternalId);
        }
        return cashDeskOperator;
    }
}
