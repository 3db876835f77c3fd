/*
 * Converts between sets of identifiers and sets of their names; both directions collect into sets,
 * so duplicate names collapse.
 */
package com.bridalio.quota.shared;

import java.util.Set;
import java.util.stream.Collectors;

public class IdentifierUtil {

    private IdentifierUtil() {
    }

    public static Set<String> toStringIdentifiers(Set<? extends Identifier> identifiers) {
        return identifiers.stream()
                .map(Identifier::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Yields plain Identifier objects, not stored QuotaIdentifier entities.
     */
    public static Set<Identifier> fromStringIdentifiers(Set<String> identifiers) {
        return identifiers.stream()
                .map(Identifier::new)
                .collect(Collectors.toSet());
    }
}
