/*
 * Immutable snapshot of one quota of a quota subject: its identifiers, value, consumption,
 * increase and recharge date. Under QuotaConsumptionCounter's rule, value 100, consumption 30 and
 * increase 10 leave 100 - (30 - 10) = 80 remaining.
 */
package com.bridalio.vault.engine.quota;

import java.math.BigInteger;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * State of one quota of a quota subject.
 */
public class QuotaInfo {

    private final Set<String> identifiers;
    private final BigInteger value;
    private final BigInteger consumption;
    private final BigInteger quotaIncrease;
    private final DateTime rechargeDate;

    public QuotaInfo(Set<String> identifiers, BigInteger value, BigInteger consumption, BigInteger quotaIncrease,
                     DateTime rechargeDate) {
        this.identifiers = identifiers;
        this.value = value;
        this.consumption = consumption;
        this.quotaIncrease = quotaIncrease;
        this.rechargeDate = rechargeDate;
    }
}
