/*
 * Combines a subject's optional quota account, optional payment account and entitlement into one
 * view bean. The entitlement drives most answers: its type selects which account supplies the
 * status and which account counts as active. Its target type, compared against the shared flag,
 * decides whether the displayed subject is the viewer's own. Name lookup instead prefers whichever
 * account is present, quota first.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;

public class SubjectModel {
    private String guid;
    private QuotaAccountModel quotaAccount;
    private PaymentAccountModel paymentAccount;
    private EntitlementModel entitlement;
    private boolean shared;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Chooses by which account is present, not by entitlement type. With both accounts set, the
     * quota name "Q" wins over the payment text "Shop (k1)".
     */
    public String getName() {
        if (quotaAccount != null) {
            return quotaAccount.getName();
        } else if (paymentAccount != null) {
            return String.format("%s (%s)", paymentAccount.getName(), paymentAccount.getLookupKey());
        } else {
            return "User does not have any account";
        }
    }

    /**
     * Returns a quota state, a customer state, or the text "Enabled" for any other type, including
     * null; hence the Object return type. The entitlement must be set, and for QUOTA or PAYMENT
     * the matching account must be set too.
     */
    public Object getStatus() {
        if (entitlement.getType() == EntitlementType.QUOTA) {
            return quotaAccount.getStatus();
        } else if (entitlement.getType() == EntitlementType.PAYMENT) {
            return paymentAccount.getStatus();
        } else {
            return "Enabled";
        }
    }

    public void setQuotaAccount(QuotaAccountModel quotaAccount) {
        this.quotaAccount = quotaAccount;
    }

    public QuotaAccountModel getQuotaAccount() {
        return quotaAccount;
    }

    public void setPaymentAccount(PaymentAccountModel paymentAccount) {
        this.paymentAccount = paymentAccount;
    }

    public PaymentAccountModel getPaymentAccount() {
        return paymentAccount;
    }

    public void setEntitlement(EntitlementModel entitlement) {
        this.entitlement = entitlement;
    }

    public EntitlementModel getEntitlement() {
        return entitlement;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean getShared() {
        return shared;
    }

    public boolean isSharedEntitlement() {
        return this.entitlement.getTargetType() == EntitlementTargetType.SHARED;
    }

    public boolean isPersonalEntitlement() {
        return this.entitlement.getTargetType() == EntitlementTargetType.PERSONAL;
    }

    /**
     * When shared is true the entitlement must target SHARED, otherwise PERSONAL. For example,
     * shared false with a SHARED target gives false.
     */
    public boolean isDisplayedOwnSubject() {
        return shared ? isSharedEntitlement() : isPersonalEntitlement();
    }

    public boolean isPrepaidAccountActive() {
        return this.entitlement.getType() == EntitlementType.PAYMENT;
    }

    public boolean isQuotaAccountActive() {
        return this.entitlement.getType() == EntitlementType.QUOTA;
    }

    /**
     * Reads the payment account directly, so it must be set before this is called.
     */
    public boolean isPrepaidAccountDisabled() {
        return paymentAccount.getStatus() == CustomerState.DISABLED;
    }
}
