/*
 * Adapts a Subject record to the list-row contract by reading each value straight from it, while
 * the base class handles the quota and virtual-account lists. Name and lookup key combine subject
 * and quota-subject fields. The active flags require a known entitlement type whose target is
 * PERSONAL. A row with no entitlement type is reported as needing refresh, which also turns both
 * active flags off.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.subject.Subject;
import com.bridalio.vault.subject.SubjectState;
import com.bridalio.vault.subject.SubjectsUtil;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SubjectPersonalModel extends AbstractSubjectsListModel {
    private Subject subject;

    public SubjectPersonalModel(Subject subject, List<QuotaSubjectQuotaModel> quotasForSubject, List<CustomerModel.VirtualAccountModel> virtualAccounts) {
        super(quotasForSubject, virtualAccounts);
        this.subject = subject;
    }

    @Override
    public String getName() {
        // Both name and lookup key must be non-blank to show "name (key)", e.g. "Shop (k1)". If
        // either is blank, the quota subject name is used, and failing that a fixed text.
        if (StringUtils.isNotBlank(subject.getSubjectName()) && StringUtils.isNotBlank(subject.getSubjectLookupKey())) {
            return String.format("%s (%s)", subject.getSubjectName(), subject.getSubjectLookupKey());
        } else if (StringUtils.isNotBlank(subject.getQuotaSubjectName())) {
            return subject.getQuotaSubjectName();
        }
        return "User does not have any name";
    }

    @Override
    public String getLookupKey() {
        // Passes both the subject lookup key and the quota subject name to
        // SubjectsUtil.extractLookupKey and returns its result.
        return SubjectsUtil.extractLookupKey(subject.getSubjectLookupKey(), subject.getQuotaSubjectName());
    }

    @Override
    public String getGuid() {
        return subject.getSubjectGuid();
    }

    @Override
    public EntitlementType getEntitlementType() {
        return subject.getEntitlementType();
    }

    @Override
    public EntitlementTargetType getEntitlementTargetType() {
        return subject.getEntitlementTargetType();
    }

    @Override
    public String getEntitlementName() {
        return subject.getEntitlementSummary();
    }

    @Override
    public BigDecimal getPersonalBalance() {
        return subject.getPersonalBalance();
    }

    @Override
    public BigDecimal getMinimumBalance() {
        return subject.getMinimumBalance();
    }

    @Override
    public String getEntitlementGuid() {
        return subject.getEntitlementGuid();
    }

    @Override
    public SubjectState getPrepaidAccountStatus() {
        return subject.getCustomerState();
    }

    @Override
    public BigDecimal getTotalDebt() {
        return subject.getTotalDebt();
    }

    @Override
    public boolean isNeedToRefresh() {
        // A null entitlement type marks the row as stale, and both active checks below test this
        // first.
        return getEntitlementType() == null;
    }

    @Override
    public boolean isPrepaidAccountActive() {
        // Requires a PAYMENT type with a PERSONAL target, so a subject whose entitlement targets
        // SHARED is not active here.
        return !isNeedToRefresh() && getEntitlementType() == EntitlementType.PAYMENT && getEntitlementTargetType() == EntitlementTargetType.PERSONAL;
    }

    @Override
    public boolean isQuotaAccountActive() {
        // Same rule as the prepaid flag, but for a QUOTA type with a PERSONAL target.
        return !isNeedToRefresh() && getEntitlementType() == EntitlementType.QUOTA && getEntitlementTargetType() == EntitlementTargetType.PERSONAL;
    }
}
