package com.bridalio.vault.engine.quota;

import java.util.List;

/**
 * The quotas of a quota subject with their state, and the last settled operations.
 */
public class SubjectQuotas {

    private final List<QuotaInfo> quotas;
    private final List<QuotaAuditRecord> records;

    public SubjectQuotas(List<QuotaInfo> quotas, List<QuotaAuditRecord> records) {
        this.quotas = quotas;
        this.records = records;
    }
}
