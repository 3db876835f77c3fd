package com.bridalio.vault.service.paymentsystem;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The balances of a customer as a merchant sees them: the personal balance, and what the customer can spend with
 * the merchant (the available personal balance and the merchant's virtual account).
 */
@Service
@Transactional(readOnly = true)
public class CustomerBalanceInfoService {

    @Autowired
    private PersonalAccountService personalAccountService;

    public BalanceInfo getBalanceInfo(Customer customer, ApiUser merchant, Metadata metadata) {
        BalanceInfo personal = personalAccountService.getBalanceInfo(customer.getPersonalMoneyAccount(), metadata);
        VirtualMoneyAccount virtualAccount = merchant == null ? null : customer.getVirtualAccountFor(merchant);
        BigDecimal virtualBalance = virtualAccount == null ? BigDecimal.ZERO : virtualAccount.getBalance();
        return new BalanceInfo(personal.getPersonalBalance(), personal.getAvailableBalance().add(virtualBalance));
    }
}
