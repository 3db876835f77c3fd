package com.bridalio.vault.engine.quota;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A settled quota operation: when it happened and the selectors with their amounts.
 */
public class QuotaAuditRecord {

    private final DateTime date;
    private final List<SelectorWithValue> selectors;

    public QuotaAuditRecord(DateTime date, List<SelectorWithValue> selectors) {
        this.date = date;
        this.selectors = selectors;
    }
}
