/*
 * Abstract root of the entitlement kinds, all stored in the single ENTITLEMENT table and told
 * apart by its DISCRIMINATOR column.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.quota.shared.GuidGenerator;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "ENTITLEMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DISCRIMINATOR")
public abstract class Entitlement {

    @Id
    @Column(name = "GUID")
    private String guid;

    @Column(name = "SUMMARY", nullable = false, unique = true)
    private String summary;

    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private EntitlementType type;

    protected Entitlement() {
    }

    protected Entitlement(EntitlementType type, String summary) {
        // Generated at construction, so the id is known before persisting.
        this.guid = GuidGenerator.generateGuid();
        this.type = type;
        this.summary = summary;
    }

    public String getGuid() {
        return guid;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public EntitlementType getType() {
        return type;
    }
}
