/*
 * JPA entity linking a user id to the entitlement mapping applied to that user, and
 * setEntitlementMapping switches that mapping in place.
 */
package com.bridalio.vault.entitlement;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The entitlement mapping currently applied to a user.
 */
@Entity
@Table(name = "USER_ENTITLEMENT_MAPPING")
public class UserToEntitlementMapping {

    /**
     * Surrogate key from USER_ENTITLEMENT_MAPPING_SEQUENCE, assigned on persist; USER_ID carries
     * no unique constraint in this mapping.
     */
    @Id
    @GeneratedValue(generator = "USER_ENTITLEMENT_MAPPING_SEQUENCE")
    @SequenceGenerator(name = "USER_ENTITLEMENT_MAPPING_SEQUENCE", sequenceName = "USER_ENTITLEMENT_MAPPING_SEQUENCE")
    private Long id;

    @Column(name = "USER_ID", nullable = false)
    private String userId;

    /**
     * Many users can point to the same mapping, and the column is declared not null.
     */
    @ManyToOne
    @JoinColumn(name = "ENTITLEMENT_MAPPING_ID", nullable = false)
    private EntitlementMapping entitlementMapping;

    protected UserToEntitlementMapping() {
    }

    public UserToEntitlementMapping(String userId, EntitlementMapping entitlementMapping) {
        this.userId = userId;
        this.entitlementMapping = entitlementMapping;
    }

    public EntitlementMapping getEntitlementMapping() {
        return entitlementMapping;
    }

    public void setEntitlementMapping(EntitlementMapping entitlementMapping) {
        this.entitlementMapping = entitlementMapping;
    }
}
