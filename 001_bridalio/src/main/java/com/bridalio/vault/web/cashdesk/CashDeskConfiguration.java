/*
 * Tells the cash desk screens which operations to offer and which limits to apply. Each method
 * asks one of the injected payment-system services or the configuration service on every call and
 * keeps nothing. A change in what the payment system supports, or in the configuration, therefore
 * shows on the next call.
 */
package com.bridalio.vault.web.cashdesk;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.service.paymentsystem.TransactionProcessingService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.bridalio.vault.util.configuration.ConfigurationProperties.MAXIMUM_ACCOUNT_BALANCE;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.VOUCHER_CODE_LENGTH;

/**
 * What the cash desk screens offer, as the payment system and the configuration allow.
 */
@Component
public class CashDeskConfiguration {

    @Autowired
    private TransactionProcessingService transactionProcessingService;
    @Autowired
    private PersonalDepositAndWithdrawalService depositAndWithdrawalService;
    @Autowired
    private ConfigurationService configuration;

    public boolean isRefundingAllowed() {
        return transactionProcessingService.supportsRefunds();
    }

    public boolean isDepositAllowed() {
        return depositAndWithdrawalService.supportsDeposits();
    }

    public boolean isWithdrawalAllowed() {
        return depositAndWithdrawalService.supportsWithdrawals();
    }

    /**
     * Read by constant key on each call and returned as the boxed type declared here; this class
     * applies no default.
     */
    public Integer getVoucherCodeLength() {
        return configuration.getProperty(VOUCHER_CODE_LENGTH);
    }

    /**
     * Also read fresh on every call, so a changed maximum applies to the next screen without
     * rebuilding this bean.
     */
    public BigDecimal getMaximumBalance() {
        return configuration.getProperty(MAXIMUM_ACCOUNT_BALANCE);
    }
}
