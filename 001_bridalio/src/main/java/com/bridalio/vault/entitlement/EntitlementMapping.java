/*
 * Maps an ENTITLEMENT_MAPPING row that ties an entitlement to a mapping type and value, such as a
 * group id or username, with a personal or shared target type and a priority. Instances are built
 * through of(), which leaves the id for the sequence to assign on persist. Equality and hash code
 * depend only on the id.
 */
package com.bridalio.vault.entitlement;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "ENTITLEMENT_MAPPING")
public class EntitlementMapping {

    /**
     * Stays null until the entity is persisted, when it is drawn from
     * ENTITLEMENT_MAPPING_SEQUENCE.
     */
    @Id
    @GeneratedValue(generator = "ENTITLEMENT_MAPPING_SEQUENCE")
    @SequenceGenerator(name = "ENTITLEMENT_MAPPING_SEQUENCE", sequenceName = "ENTITLEMENT_MAPPING_SEQUENCE")
    private Long id;

    @Column(name = "TYPE")
    @Enumerated(EnumType.STRING)
    private EntitlementMappingType type;

    @Column(name = "TARGET_TYPE")
    @Enumerated(EnumType.STRING)
    private EntitlementTargetType targetType;

    /**
     * New instances start at 1. The setter is package-private, so only code in this package can
     * change it.
     */
    @Column(name = "PRIORITY")
    private BigDecimal priority = BigDecimal.ONE;


    @Column(name = "VALUE")
    private String value;

    @ManyToOne
    @JoinColumn(name = "ENTITLEMENT_ID")
    private Entitlement entitlement;


    /**
     * Leaves the id null and the priority at 1; the entitlement is the many-to-one owner side
     * joined on ENTITLEMENT_ID.
     */
    public static EntitlementMapping of(EntitlementTargetType targetType, EntitlementMappingType type, String value, Entitlement entitlement) {
        EntitlementMapping entitlementMapping = new EntitlementMapping();
        entitlementMapping.type = type;
        entitlementMapping.value = value;
        entitlementMapping.entitlement = entitlement;
        entitlementMapping.targetType = targetType;

        return entitlementMapping;
    }

    public Long getId() {
        return id;
    }

    public EntitlementMappingType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public EntitlementTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(EntitlementTargetType targetType) {
        this.targetType = targetType;
    }

    public Entitlement getEntitlement() {
        return entitlement;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntitlementMapping that = (EntitlementMapping) o;

        // Two unsaved mappings, both with a null id, are equal to each other. The hash code
        // changes once an id is assigned, so a HashSet holding an unsaved instance will not find
        // it by hash after it is saved.
        return id != null ? id.equals(that.id) : that.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
