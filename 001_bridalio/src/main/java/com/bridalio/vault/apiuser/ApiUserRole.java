/*
 * Maps a named role of API users to the API_USER_ROLE table; Java code can only read it, since
 * there are getters but no setters or factory.
 */
package com.bridalio.vault.apiuser;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A role granted to API users.
 */
@Entity
@Table(name = "API_USER_ROLE")
public class ApiUserRole {

    /**
     * The id comes from the API_USER_ROLE_SEQUENCE database sequence when the row is persisted.
     */
    @Id
    @GeneratedValue(generator = "API_USER_ROLE_SEQUENCE")
    @SequenceGenerator(name = "API_USER_ROLE_SEQUENCE", sequenceName = "API_USER_ROLE_SEQUENCE")
    private Long id;

    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * The no-argument constructor exists for JPA, which builds instances when it loads rows.
     */
    protected ApiUserRole() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
