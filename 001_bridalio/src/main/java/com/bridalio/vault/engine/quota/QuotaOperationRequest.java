/*
 * Pairs a selector of identifiers with the amount to apply to the quotas it matches, and of() is
 * the only way to build one.
 */
package com.bridalio.vault.engine.quota;

import com.bridalio.quota.shared.Identifier;

import java.math.BigInteger;
import java.util.Objects;
import java.util.Set;

/**
 * Request to operate the given amount on the quotas selected by identifiers.
 */
public class QuotaOperationRequest {

    private final Set<Identifier> selector;
    private final BigInteger value;

    private QuotaOperationRequest(Set<Identifier> selector, BigInteger value) {
        // The set is kept as passed, not copied, so later changes by the caller show through
        // getSelector and alter equals and hashCode.
        this.selector = selector;
        this.value = value;
    }

    public static QuotaOperationRequest of(Set<Identifier> selector, BigInteger value) {
        return new QuotaOperationRequest(selector, value);
    }

    public Set<Identifier> getSelector() {
        return selector;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuotaOperationRequest that = (QuotaOperationRequest) o;
        // Two requests with equal selectors and values are equal, so a Set of requests keeps just
        // one of them.
        return Objects.equals(selector, that.selector) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selector, value);
    }
}
