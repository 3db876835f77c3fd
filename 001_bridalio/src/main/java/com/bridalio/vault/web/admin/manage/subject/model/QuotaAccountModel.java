/*
 * Holds a quota subject for display as a mutable bean: its name, its quota state, and its quota
 * and identifier lists, all set through setters and returned as stored.
 */
package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.quota.quotasubject.QuotaSubjectState;

import java.util.List;

public class QuotaAccountModel {
    private String name;
    private QuotaSubjectState status;
    private List<QuotaSubjectQuotaModel> quotas;
    private List<QuotaIdentifierModel> identifiers;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * SubjectModel.getName returns this name unchanged whenever a quota account is set, ahead of
     * any payment account.
     */
    public String getName() {
        return name;
    }

    public void setStatus(QuotaSubjectState status) {
        this.status = status;
    }

    public QuotaSubjectState getStatus() {
        return status;
    }

    public void setQuotas(List<QuotaSubjectQuotaModel> quotas) {
        this.quotas = quotas;
    }

    public List<QuotaSubjectQuotaModel> getQuotas() {
        return quotas;
    }

    public void setIdentifiers(List<QuotaIdentifierModel> identifiers) {
        this.identifiers = identifiers;
    }

    public List<QuotaIdentifierModel> getIdentifiers() {
        return identifiers;
    }
}
