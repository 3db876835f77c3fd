package com.bridalio.quota.shared;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * A quota identifier given by its name; two identifiers are equal when their names are.
 */
@MappedSuperclass
public class Identifier {

    @Column(name = "NAME", nullable = false)
    private String name;

    protected Identifier() {
    }

    public Identifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Identifier)) return false;

        return Objects.equals(getName(), ((Identifier) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName());
    }
}
