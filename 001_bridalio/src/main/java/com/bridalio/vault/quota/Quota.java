/*
 * JPA entity for a quota, keyed by an assigned GUID string rather than a generated id. Each quota
 * has a name, a numeric value, an optional state string, a SchedulingPeriod, and a set of
 * QuotaIdentifier rows joined through QUOTA_QUOTA_IDENTIFIER. There are no setters and no public
 * constructor, so instances come only from JPA loading. Equality and hash code use the GUID alone.
 */
package com.bridalio.vault.quota;

import com.bridalio.appinfrastructure.scheduling.schedulingperiod.SchedulingPeriod;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifier;

import java.math.BigInteger;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "QUOTA")
public class Quota {

    @Id
    @Column(name = "GUID")
    private String guid;

    @Column(name = "NAME", nullable = false)
    private String name;

    // bigint, so that the native SQL of the subject export reads it as BigInteger
    @Column(name = "VALUE", nullable = false, columnDefinition = "bigint")
    private BigInteger value;

    @Column(name = "STATE")
    private String state;

    /**
     * Stored as the enum constant's name, so renaming a SchedulingPeriod constant makes existing
     * rows unreadable.
     */
    @Column(name = "PERIOD")
    @Enumerated(EnumType.STRING)
    private SchedulingPeriod period;

    /**
     * Eager, so the identifiers are initialised together with the quota and can be read after the
     * session ends.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "QUOTA_QUOTA_IDENTIFIER",
            joinColumns = @JoinColumn(name = "QUOTA_GUID", referencedColumnName = "GUID"),
            inverseJoinColumns = @JoinColumn(name = "QUOTA_IDENTIFIER_ID"))
    private Set<QuotaIdentifier> identifiers;

    protected Quota() {
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public BigInteger getValue() {
        return value;
    }

    public SchedulingPeriod getPeriod() {
        return period;
    }

    public Set<QuotaIdentifier> getIdentifiers() {
        return identifiers;
    }

    @Override
    public boolean equals(Object o) {
        // Two quotas whose GUIDs are both null compare equal, because Objects.equals treats two
        // nulls as equal.
        if (this == o) return true;
        if (!(o instanceof Quota)) return false;

        return Objects.equals(getGuid(), ((Quota) o).getGuid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getGuid());
    }
}
