/*
 * Defines the row shape shared by personal and shared subject list entries. Subclasses supply
 * identity, entitlement, balance and state values from their own source objects. This base class
 * holds the quota and virtual-account lists passed to its constructor. It derives the summed
 * virtual balance from those lists, and the disabled flag from the subclass status.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.subject.SubjectState;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;

import java.math.BigDecimal;
import java.util.List;

public abstract class AbstractSubjectsListModel {
    private List<QuotaSubjectQuotaModel> quotasForSubject;
    private List<CustomerModel.VirtualAccountModel> virtualAccounts;

    /**
     * Stores both list references as given, and the getters hand back those same references.
     */
    public AbstractSubjectsListModel(List<QuotaSubjectQuotaModel> quotasForSubject, List<CustomerModel.VirtualAccountModel> virtualAccounts) {
        this.quotasForSubject = quotasForSubject;
        this.virtualAccounts = virtualAccounts;
    }

    public List<QuotaSubjectQuotaModel> getQuotasForSubject() {
        return quotasForSubject;
    }

    public List<CustomerModel.VirtualAccountModel> getVirtualAccounts() {
        return virtualAccounts;
    }

    public abstract String getName();

    public abstract String getLookupKey();

    public abstract String getGuid();

    public abstract EntitlementTargetType getEntitlementTargetType();

    public abstract EntitlementType getEntitlementType();

    public abstract String getEntitlementName();

    public abstract BigDecimal getPersonalBalance();

    public abstract BigDecimal getMinimumBalance();

    public abstract BigDecimal getTotalDebt();

    public abstract String getEntitlementGuid();

    public abstract SubjectState getPrepaidAccountStatus();

    /**
     * Sums every virtual account balance. On an empty list the reduce yields no value, so ZERO is
     * returned. For example, balances 5 and 7.50 give 12.50.
     */
    public BigDecimal getTotalVirtualBalance() {
        return virtualAccounts.stream().map(CustomerModel.VirtualAccountModel::getBalance).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }

    public abstract boolean isNeedToRefresh();

    public abstract boolean isPrepaidAccountActive();

    public abstract boolean isQuotaAccountActive();

    /**
     * Depends on the subclass status. A null status, which SubjectSharedModel returns when it has
     * no customer, gives false.
     */
    public boolean isPrepaidAccountDisabled() {
        return getPrepaidAccountStatus() == SubjectState.DISABLED;
    }
}
