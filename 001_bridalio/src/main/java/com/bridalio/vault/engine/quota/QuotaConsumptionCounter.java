package com.bridalio.vault.engine.quota;

import com.bridalio.quota.quotasubject.QuotaSubject;

import java.math.BigInteger;
import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Consumption of one quota by one quota subject. The remaining quota is the quota value plus the increase minus
 * the consumption (minus what is reserved).
 */
@Entity
@Table(name = "QUOTA_CONSUMPTION_COUNTER")
public class QuotaConsumptionCounter {

    @Id
    @Column(name = "GUID")
    private String guid;

    @Column(name = "QUOTA_GUID", nullable = false)
    private String quotaGuid;

    // Read-only association; the join columns are written through quotaSubjectGuid and quotaSubjectCreationDate.
    @ManyToOne
    @JoinColumns({
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
    })
    private QuotaSubject quotaSubject;

    @Column(name = "QUOTA_SUBJECT_GUID", nullable = false)
    private String quotaSubjectGuid;

    @Column(name = "QUOTA_SUBJECT_CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime quotaSubjectCreationDate;

    // bigint, so that the native SQL of the subject export reads it as BigInteger
    @Column(name = "CONSUMPTION", nullable = false, columnDefinition = "bigint")
    private BigInteger consumption = BigInteger.ZERO;

    @Column(name = "QUOTA_INCREASE", nullable = false, columnDefinition = "bigint")
    private BigInteger quotaIncrease = BigInteger.ZERO;

    protected QuotaConsumptionCounter() {
    }

    static QuotaConsumptionCounter of(String guid, String quotaGuid, QuotaSubject quotaSubject) {
        QuotaConsumptionCounter counter = new QuotaConsumptionCounter();
        counter.guid = guid;
        counter.quotaGuid = quotaGuid;
        counter.quotaSubject = quotaSubject;
        counter.quotaSubjectGuid = quotaSubject.getGuid();
        counter.quotaSubjectCreationDate = quotaSubject.getCreationDate();
        return counter;
    }

    public String getGuid() {
        return guid;
    }

    String getQuotaGuid() {
        return quotaGuid;
    }

    public BigInteger getConsumption() {
        return consumption;
    }

    public BigInteger getQuotaIncrease() {
        return quotaIncrease;
    }

    /**
     * @return the consumption reduced by the quota increase, i.e. what is subtracted from the quota value
     */
    BigInteger getValue() {
        return consumption.subtract(quotaIncrease);
    }

    void consume(BigInteger value) {
        consumption = consumption.add(value);
    }

    void increaseQuotaBy(BigInteger amount) {
        quotaIncrease = quotaIncrease.add(amount);
    }
}
