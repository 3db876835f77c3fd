/*
 * Persistent quota subject identified by its GUID together with its creation instant, so a new row
 * can take up a GUID again once an older subject is removed. The quotas assigned to it sit in a
 * join table whose key references both parts of that composite key, and they load eagerly with the
 * subject. After construction only the quota set and the state change, and the state changes only
 * through remove, to REMOVED.
 */
package com.bridalio.quota.quotasubject;

import com.bridalio.vault.quota.Quota;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

@Entity
@Table(name = "QUOTA_SUBJECT")
public class QuotaSubject {

    @EmbeddedId
    private QuotaSubjectId quotaSubjectId;

    // read-only copy of the key's GUID, so that queries can use "guid"
    @Column(name = "GUID", insertable = false, updatable = false)
    private String guid;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "STATE", nullable = false)
    @Enumerated(EnumType.STRING)
    private QuotaSubjectState state;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "QUOTA_SUBJECT_QUOTA",
            joinColumns = {
                    @JoinColumn(name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
                    @JoinColumn(name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
            },
            inverseJoinColumns = @JoinColumn(name = "QUOTA_GUID", referencedColumnName = "GUID"))
    private Set<Quota> quotas = new HashSet<>();

    protected QuotaSubject() {
    }

    public QuotaSubject(String guid, String name, QuotaSubjectState state, Set<Quota> quotas) {
        // Stamping the creation instant here makes a subject built with a removed subject's GUID a
        // different key.
        this.quotaSubjectId = new QuotaSubjectId(guid, ZonedDateTime.now());
        // Kept in step in memory, but the GUID column is written through the embedded key, since
        // this field is neither inserted nor updated.
        this.guid = guid;
        this.name = name;
        this.state = state;
        // Copies the elements into this entity's own set; a null argument makes addAll throw
        // NullPointerException.
        this.quotas.addAll(quotas);
    }

    public String getGuid() {
        return quotaSubjectId.getGuid();
    }

    public ZonedDateTime getCreationDate() {
        return quotaSubjectId.getCreationDate();
    }

    public String getName() {
        return name;
    }

    public QuotaSubjectState getState() {
        return state;
    }

    /**
     * Returns the live mapped set, so changes made through it alter the subject's assignments.
     */
    public Set<Quota> getQuotas() {
        return quotas;
    }

    public void addQuotas(List<Quota> quotas) {
        this.quotas.addAll(quotas);
    }

    public void removeAllQuotas() {
        this.quotas.clear();
    }

    public void remove() {
        this.state = QuotaSubjectState.REMOVED;
    }

    @Override
    public String toString() {
        return getGuid();
    }
}
