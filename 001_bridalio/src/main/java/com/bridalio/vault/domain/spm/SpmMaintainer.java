/*
 * JPA entity for a person who services payment machines, with a name and a UserType; SpmClosure
 * refers to it through SPM_MAINTAINER_ID. It has only getters and a protected constructor, so
 * instances come from JPA loading.
 */
package com.bridalio.vault.domain.spm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A person who services payment machines (empties them, performs their closures).
 */
@Entity
@Table(name = "SPM_MAINTAINER")
public class SpmMaintainer {

    @Id
    @GeneratedValue(generator = "SPM_MAINTAINER_SEQUENCE")
    @SequenceGenerator(name = "SPM_MAINTAINER_SEQUENCE", sequenceName = "SPM_MAINTAINER_SEQUENCE")
    private Long id;

    @Column(name = "NAME")
    private String name;

    /**
     * Stored by constant name, so renaming a UserType constant would no longer match existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "USER_TYPE")
    private UserType userType;

    protected SpmMaintainer() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UserType getUserType() {
        return userType;
    }
}
