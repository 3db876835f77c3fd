/*
 * Maps a row of the SUBJECT table and links it to a customer, a quota subject found by guid plus
 * creation date, and an optional entitlement mapping. A new subject gets a generated guid and
 * starts ENABLED. remove() soft-deletes it: the guid goes into DELETED, the state becomes REMOVED,
 * the mapping is dropped, and the remove is passed on to any linked customer and quota subject.
 * The quota subject link is read through a join that cannot write. The link is written through two
 * plain columns that setQuotaSubject keeps in step with the linked entity.
 */
package com.bridalio.vault.subject;

import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.shared.GuidGenerator;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.entitlement.EntitlementMapping;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "SUBJECT")
public class SharedSubject {

    @Id
    @Column(name = "GUID")
    private String guid;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "EXTERNAL_ID", nullable = false)
    private String externalId;

    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private SubjectType type;

    @Column(name = "STATE")
    @Enumerated(EnumType.STRING)
    private SubjectState state;

    @OneToOne
    @JoinColumn(name = "CUSTOMER_ID", referencedColumnName = "ID")
    private Customer customer;

    /**
     * Both join columns are marked non-insertable and non-updatable, so assigning this field alone
     * stores nothing. The link is persisted through quotaSubjectGuid and quotaSubjectCreationDate,
     * which map the same columns.
     */
    @OneToOne
    @JoinColumns({
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_GUID", referencedColumnName = "GUID"),
            @JoinColumn(insertable = false, updatable = false, name = "QUOTA_SUBJECT_CREATION_DATE", referencedColumnName = "CREATION_DATE")
    })
    private QuotaSubject quotaSubject;

    @Column(name = "QUOTA_SUBJECT_GUID")
    private String quotaSubjectGuid;

    /**
     * Persisted through the Jadira ZonedDateTime user type named in the annotation. Together with
     * the guid, it must match the quota subject's CREATION_DATE for the join to resolve.
     */
    @Column(name = "QUOTA_SUBJECT_CREATION_DATE")
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime quotaSubjectCreationDate;

    /**
     * Null while the subject is active. remove() sets it to the subject's own guid.
     */
    @Column(name = "DELETED")
    private String deleted;

    @ManyToOne
    @JoinColumn(name = "ENTITLEMENT_MAPPING_ID")
    private EntitlementMapping entitlementMapping;

    /**
     * The no-argument constructor JPA needs. It leaves every field null, including guid and state.
     */
    public SharedSubject() {}

    /**
     * The customer and quota subject stay unset, so they must be attached afterwards through their
     * setters.
     */
    public SharedSubject(String externalId, String name, SubjectType type, EntitlementMapping entitlementMapping) {
        this.guid = GuidGenerator.generateGuid();
        this.externalId = externalId;
        this.name = name;
        this.type = type;
        this.state = SubjectState.ENABLED;
        this.entitlementMapping = entitlementMapping;
    }

    public void removeEntitlementMapping() {
        this.entitlementMapping = null;
    }

    /**
     * The linked customer and quota subject are removed only when present. Either may be null, for
     * example on a subject created through the four-argument constructor that never had them
     * attached.
     */
    public void remove() {
        this.deleted = guid;
        this.state = SubjectState.REMOVED;
        this.entitlementMapping = null;
        if (this.customer != null) {
            customer.remove();
        }
        if (this.quotaSubject != null) {
            quotaSubject.remove();
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getExternalId() {
        return externalId;
    }

    public SubjectState getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public SubjectType getType() {
        return type;
    }

    public void setEntitlementMapping(EntitlementMapping entitlementMapping) {
        this.entitlementMapping = entitlementMapping;
    }

    /**
     * Empty after removeEntitlementMapping or remove, and for a subject created with a null
     * mapping.
     */
    public Optional<EntitlementMapping> getEntitlementMapping() {
        return Optional.ofNullable(entitlementMapping);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public QuotaSubject getQuotaSubject() {
        return quotaSubject;
    }

    /**
     * quotaSubject must not be null, because its guid and creation date are read at once. Copying
     * them here is what makes the link persist.
     */
    public void setQuotaSubject(QuotaSubject quotaSubject) {
        this.quotaSubject = quotaSubject;
        this.quotaSubjectGuid = quotaSubject.getGuid();
        this.quotaSubjectCreationDate = quotaSubject.getCreationDate();
    }
}
