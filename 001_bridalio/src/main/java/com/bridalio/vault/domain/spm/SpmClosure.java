/*
 * JPA entity recording one closure of a payment machine: the machine, the maintainer who performed
 * it, the period covered and the amount taken. It has only getters and a protected constructor, so
 * instances come from JPA loading rather than being built here.
 */
package com.bridalio.vault.domain.spm;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A closure of a payment machine: the money it took between two dates, collected by a maintainer.
 */
@Entity
@Table(name = "SPM_CLOSURE")
public class SpmClosure {

    @Id
    @GeneratedValue(generator = "SPM_CLOSURE_SEQUENCE")
    @SequenceGenerator(name = "SPM_CLOSURE_SEQUENCE", sequenceName = "SPM_CLOSURE_SEQUENCE")
    private Long id;

    /**
     * Many closures can refer to the same machine and to the same maintainer.
     */
    @ManyToOne
    @JoinColumn(name = "SPM_ID")
    private Spm spm;

    @ManyToOne
    @JoinColumn(name = "SPM_MAINTAINER_ID")
    private SpmMaintainer maintainer;

    @Column(name = "FROM_DATE")
    private DateTime fromDate;

    @Column(name = "TO_DATE")
    private DateTime toDate;

    /**
     * BigDecimal keeps the money amount exact, with no binary rounding.
     */
    @Column(name = "AMOUNT")
    private BigDecimal amount;

    protected SpmClosure() {
    }

    public Long getId() {
        return id;
    }

    public Spm getSpm() {
        return spm;
    }

    public SpmMaintainer getMaintainer() {
        return maintainer;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
