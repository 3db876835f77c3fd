/*
 * Wraps a customer entity for the admin pages and reads identity and state fields straight from
 * it. The balance figures come from CustomerBalanceInfoService: they are fetched on the first
 * balance getter call and then cached in the instance. The minimum balance and the provider
 * account id are read from the personal money account directly. Virtual accounts are wrapped anew
 * on each call and ordered by merchant name.
 */
package com.bridalio.vault.web.admin.manage.customer.model;

import com.bridalio.vault.domain.BalanceInfo;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.service.paymentsystem.CustomerBalanceInfoService;
import com.bridalio.vault.web.admin.manage.apiuser.model.ApiUserModel;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import static java.util.Comparator.comparing;

public class CustomerModel {

    private final Customer delegate;
    private final CustomerBalanceInfoService balanceInfoService;
    /**
     * Null until the first balance getter runs; after that it holds the one BalanceInfo that both
     * balance getters share for the lifetime of this model.
     */
    private BalanceInfo balanceInfo;

    public CustomerModel(final Customer delegate, final CustomerBalanceInfoService balanceInfoService) {
        this.delegate = delegate;
        this.balanceInfoService = balanceInfoService;
    }

    public Long getId() {
        return delegate.getId();
    }

    public String getGuid() {
        return delegate.getGuid();
    }

    public String getName() {
        return delegate.getName();
    }

    public String getLookupKey() {
        return delegate.getLookupKey();
    }

    public CustomerState getState() {
        return delegate.getState();
    }

    /**
     * Only ENABLED counts; any other state, or a null one, gives false.
     */
    public boolean isEnabled() {
        return delegate.getState() == CustomerState.ENABLED;
    }

    // the personal account's balance as the personal account service tells it (asked once)
    public BigDecimal getPersonalAccountBalance() {
        return balanceInfo().getPersonalBalance();
    }

    public BigDecimal getPersonalAccountAvailableBalance() {
        return balanceInfo().getAvailableBalance();
    }

    /**
     * Read from the account entity rather than the balance service, so this getter does not
     * trigger the cached lookup.
     */
    public BigDecimal getPersonalAccountMinimumBalance() {
        return delegate.getPersonalMoneyAccount().getMinimumBalance();
    }

    public String getPaymentProviderAccountId() {
        return delegate.getPersonalMoneyAccount().getPaymentProviderAccountId();
    }

    /**
     * Builds fresh wrappers on every call and sorts them by merchant name in natural String order,
     * so upper-case names come before lower-case ones.
     */
    public List<VirtualAccountModel> getVirtualAccounts() {
        return delegate.getVirtualAccounts().stream()
                .map(VirtualAccountModel::new)
                .sorted(comparing(account -> account.getMerchant().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Passes null as the second argument along with the ypsGuiMetadata metadata. Once an instance
     * has cached a result, later changes to the balance do not reach it.
     */
    private BalanceInfo balanceInfo() {
        if (balanceInfo == null) {
            balanceInfo = balanceInfoService.getBalanceInfo(delegate, null, Metadata.ypsGuiMetadata());
        }
        return balanceInfo;
    }

    public static class VirtualAccountModel {

        private final VirtualMoneyAccount delegate;

        public VirtualAccountModel(final VirtualMoneyAccount delegate) {
            this.delegate = delegate;
        }

        /**
         * Wraps the merchant account in a new ApiUserModel on every call, including each
         * comparison that the sort in getVirtualAccounts makes.
         */
        public ApiUserModel getMerchant() {
            return new ApiUserModel(delegate.getMerchantAccount());
        }

        public BigDecimal getBalance() {
            return delegate.getBalance();
        }
    }
}
