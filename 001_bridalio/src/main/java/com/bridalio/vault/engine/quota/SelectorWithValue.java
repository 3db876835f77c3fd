package com.bridalio.vault.engine.quota;

import java.math.BigInteger;
import java.util.Set;

/**
 * Quota identifiers with the amount operated on the quotas they select.
 */
public class SelectorWithValue {

    private final Set<String> identifiers;
    private final BigInteger value;

    private SelectorWithValue(Set<String> identifiers, BigInteger value) {
        this.identifiers = identifiers;
        this.value = value;
    }

    public static SelectorWithValue of(Set<String> identifiers, BigInteger value) {
        return new SelectorWithValue(identifiers, value);
    }
}
