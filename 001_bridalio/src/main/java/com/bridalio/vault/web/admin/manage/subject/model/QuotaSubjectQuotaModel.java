package com.bridalio.vault.web.admin.manage.subject.model;

import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.web.admin.manage.quota.model.QuotaModel;

import java.math.BigInteger;

/**
 * A quota of a quota subject with what is left of it, what was used and by how much it was increased.
 */
public class QuotaSubjectQuotaModel extends QuotaModel {

    private final BigInteger remaining;
    private final BigInteger consumption;
    private final BigInteger increase;

    public QuotaSubjectQuotaModel(final Quota quota, final BigInteger remaining, final BigInteger consumption, final BigInteger increase) {
        super(quota);
        this.remaining = remaining;
        this.consumption = consumption;
        this.increase = increase;
    }

    public BigInteger getRemaining() {
        return remaining;
    }

    public BigInteger getConsumption() {
        return consumption;
    }

    public BigInteger getIncrease() {
        return increase;
    }
}
