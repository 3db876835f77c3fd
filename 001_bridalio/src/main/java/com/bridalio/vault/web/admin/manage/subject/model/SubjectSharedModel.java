/*
 * Adapts a shared subject to the list-row contract. The entitlement comes from an optional mapping
 * and the money values from a customer that may be null. The target type is always SHARED, so the
 * active flags depend only on the entitlement type. Missing parts surface differently per getter:
 * type, balances and status become null, entitlement name and identifier become empty strings, and
 * total debt becomes zero.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.subject.SharedSubject;
import com.bridalio.vault.subject.SubjectState;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public class SubjectSharedModel extends AbstractSubjectsListModel {
    private SharedSubject subject;

    public SubjectSharedModel(SharedSubject subject, List<QuotaSubjectQuotaModel> quotasForSubject, List<CustomerModel.VirtualAccountModel> virtualAccounts) {
        super(quotasForSubject, virtualAccounts);
        this.subject = subject;
    }

    @Override
    public String getName() {
        return subject.getName();
    }

    @Override
    public String getLookupKey() {
        // Uses the subject name as the lookup key as well, so both columns show the same value.
        return subject.getName();
    }

    @Override
    public String getGuid() {
        return subject.getGuid();
    }

    @Override
    public EntitlementType getEntitlementType() {
        // Null here means no mapping, which isNeedToRefresh reads as a row that needs refreshing.
        if (!subject.getEntitlementMapping().isPresent()) {
            return null;
        }
        return subject.getEntitlementMapping().get().getEntitlement().getType();
    }

    @Override
    public EntitlementTargetType getEntitlementTargetType() {
        return EntitlementTargetType.SHARED;
    }

    @Override
    public String getEntitlementName() {
        if (!subject.getEntitlementMapping().isPresent()) {
            return "";
        }
        return subject.getEntitlementMapping().get().getEntitlement().getSummary();
    }

    @Override
    public BigDecimal getPersonalBalance() {
        // Without a customer the balance is null rather than zero, unlike getTotalDebt.
        if (subject.getCustomer() == null) {
            return null;
        }
        return subject.getCustomer().getPersonalMoneyAccount().getBalance();
    }

    @Override
    public BigDecimal getMinimumBalance() {
        if (subject.getCustomer() == null) {
            return null;
        }
        return subject.getCustomer().getPersonalMoneyAccount().getMinimumBalance();
    }

    @Override
    public String getEntitlementGuid() {
        if (!subject.getEntitlementMapping().isPresent()) {
            return "";
        }
        return subject.getEntitlementMapping().get().getEntitlement().getGuid();
    }

    @Override
    public SubjectState getPrepaidAccountStatus() {
        if (subject.getCustomer() == null) {
            return null;
        }
        // Converts between the two state enums by constant name, so every customer state name must
        // also exist in SubjectState. Otherwise valueOf throws IllegalArgumentException.
        return SubjectState.valueOf(subject.getCustomer().getState().name());
    }

    @Override
    public BigDecimal getTotalDebt() {
        // A missing customer gives ZERO debt; otherwise the customer's own totalDebt is returned.
        return Optional.ofNullable(subject.getCustomer()).map(Customer::totalDebt).orElse(BigDecimal.ZERO);
    }

    @Override
    public boolean isNeedToRefresh() {
        return getEntitlementType() == null;
    }

    @Override
    public boolean isPrepaidAccountActive() {
        // The target check always holds in this class, so the flag reduces to a non-null PAYMENT
        // type.
        return !isNeedToRefresh() && getEntitlementType() == EntitlementType.PAYMENT && getEntitlementTargetType() == EntitlementTargetType.SHARED;
    }

    @Override
    public boolean isQuotaAccountActive() {
        // Likewise reduces to a non-null QUOTA type, since the target is fixed to SHARED.
        return !isNeedToRefresh() && getEntitlementType() == EntitlementType.QUOTA && getEntitlementTargetType() == EntitlementTargetType.SHARED;
    }
}
