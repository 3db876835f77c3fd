/*
 * API user account with a sequence id, name, password column, state, roles in a join table and a
 * failed-login counter. The DELETED column pairs with NAME in a unique constraint: live users hold
 * -1 there, so two live users cannot share a name, while remove writes the user's own id so the
 * name can be taken again. Equality and hashing go by id only.
 */
package com.bridalio.vault.apiuser;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * An API user: a merchant that charges customers through the API and owns their virtual accounts.
 */
@Entity
@Table(name = "API_USER", uniqueConstraints = @UniqueConstraint(columnNames = {"NAME", "DELETED"}))
public class ApiUser {

    @Id
    @GeneratedValue(generator = "API_USER_SEQUENCE")
    @SequenceGenerator(name = "API_USER_SEQUENCE", sequenceName = "API_USER_SEQUENCE")
    private Long id;

    @Column(name = "NAME", nullable = false)
    private String name;

    // SHA hash of the password salted with the name
    @Column(name = "PASSWORD")
    private String password;

    @Enumerated(EnumType.STRING)
    @Column(name = "STATE", nullable = false)
    private ApiUserState state;

    @ManyToMany
    @JoinTable(name = "API_USER_ROLES",
            joinColumns = @JoinColumn(name = "API_USER_ID"),
            inverseJoinColumns = @JoinColumn(name = "API_USER_ROLE_ID"))
    private List<ApiUserRole> roles = new ArrayList<>();

    @Column(name = "INVALID_LOGIN_COUNT", nullable = false)
    private int invalidLoginCount;

    // -1 while the API user exists; its id once removed, so that the name can be reused
    @Column(name = "DELETED", nullable = false)
    private Long deleted = -1L;

    protected ApiUser() {
    }

    // Leaves invalidLoginCount at 0, deleted at -1 and id null until persisted; the role list is
    // copied, so later changes to the caller's list do not reach the entity.
    public static ApiUser of(String name, String password, ApiUserState state, List<ApiUserRole> roles) {
        ApiUser apiUser = new ApiUser();
        apiUser.name = name;
        apiUser.password = password;
        apiUser.state = state;
        apiUser.roles = new ArrayList<>(roles);
        return apiUser;
    }

    // Enable and disable change only the state, so the name stays reserved.
    public void enable() {
        this.state = ApiUserState.ENABLED;
    }

    public void disable() {
        this.state = ApiUserState.DISABLED;
    }

    public void remove() {
        this.state = ApiUserState.REMOVED;
        // Example: removing user shop with id 12 stores (shop, 12); a new shop is then saved with
        // (shop, -1) without clashing.
        this.deleted = id;
    }

    public void incrementInvalidLoginCount() {
        this.invalidLoginCount++;
    }

    public void resetInvalidLoginCounter() {
        this.invalidLoginCount = 0;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // Stores the argument unchanged; no hashing happens in this class.
    public void setPassword(String password) {
        this.password = password;
    }

    public ApiUserState getState() {
        return state;
    }

    // Unlike remove, setting REMOVED here leaves deleted at -1.
    public void setState(ApiUserState state) {
        this.state = state;
    }

    public void setRoles(List<ApiUserRole> roles) {
        this.roles = new ArrayList<>(roles);
    }

    public int getInvalidLoginCount() {
        return invalidLoginCount;
    }

    // the debts and virtual accounts are grouped by the API user loaded in another session, so compare by id
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApiUser)) {
            return false;
        }
        Long otherId = ((ApiUser) o).getId();
        // Unsaved users (id null) equal only themselves, and their hash is 0 until an id is
        // assigned, after which it changes. Keep them out of hash-based collections across saving.
        return id != null && id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
