/*
 * Declares the voucher operations: redeeming a voucher code at a cash desk, through self service
 * or through the API, and the bulk expiry of vouchers whose date has passed.
 */
package com.bridalio.vault.voucher;

import com.bridalio.vault.web.util.Metadata;

public interface VoucherService {

    VoucherRedemptionEvent redeemVoucherFromCashdesk(String voucherCode, Long customerId, Long cashDeskId, String operatorExternalId, Metadata metadata);

    VoucherRedemptionEvent redeemVoucherThroughSelfService(String voucherCode, Long customerId, Metadata metadata);

    /**
     * Moves the NEW vouchers whose expiration date has passed to EXPIRED.
     */
    void expireVouchers();

    /**
     * Unlike the other two redeem calls, this one names the customer by GUID, takes the target
     * state and returns nothing.
     */
    void redeemVoucherThroughAPI(String voucherCode, String customerGuid, VoucherState state, Metadata metadata);
}
