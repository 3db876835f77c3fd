/*
 * Value object holding the results of one quota operation for an audit event: one
 * SelectorOperationResult per requested selector, each with its amount and the quotas it matched,
 * with their consumption. Results are appended with add. The nested classes rebuild from JSON
 * through their Jackson creator constructors, and all three classes compare by value, so two
 * payloads with the same content are equal.
 */
package com.bridalio.vault.engine.quota;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The quota operation as recorded in an audit event: each requested selector with its amount and the quotas it
 * affected. Stored as JSON by {@link QuotaOperationPayloadUserType}.
 */
class QuotaOperationAuditPayload {

    /**
     * Keeps the order of add calls, and that order counts for equality.
     */
    private final List<SelectorOperationResult> selectorOperationResults = new ArrayList<>();

    void add(SelectorOperationResult selectorOperationResult) {
        selectorOperationResults.add(selectorOperationResult);
    }

    /**
     * Returns the list itself, so changes made by the caller change this payload.
     */
    List<SelectorOperationResult> getSelectorOperationResults() {
        return selectorOperationResults;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // List equality is ordered: results [A, B] and [B, A] are not equal. Each selector, being
        // a Set, compares regardless of element order.
        return selectorOperationResults.equals(((QuotaOperationAuditPayload) o).selectorOperationResults);
    }

    @Override
    public int hashCode() {
        return selectorOperationResults.hashCode();
    }

    static class SelectorOperationResult {

        private final Set<String> selector;
        private final BigInteger amount;
        private final List<AffectedQuota> affectedQuotas;

        /**
         * Jackson calls this constructor with the selector, amount and affectedQuotas properties,
         * which lets the fields stay final.
         */
        @JsonCreator
        SelectorOperationResult(@JsonProperty("selector") Set<String> selector,
                                @JsonProperty("amount") BigInteger amount,
                                @JsonProperty("affectedQuotas") List<AffectedQuota> affectedQuotas) {
            this.selector = selector;
            this.amount = amount;
            this.affectedQuotas = affectedQuotas;
        }

        Set<String> getSelector() {
            return selector;
        }

        BigInteger getAmount() {
            return amount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectorOperationResult that = (SelectorOperationResult) o;
            // Objects.equals accepts null in any field. BigInteger.equals compares numeric values,
            // so two amounts of 5 are equal however they were created.
            return Objects.equals(selector, that.selector)
                    && Objects.equals(amount, that.amount)
                    && Objects.equals(affectedQuotas, that.affectedQuotas);
        }

        @Override
        public int hashCode() {
            // Objects.hash over the same three fields keeps hashCode consistent with equals.
            return Objects.hash(selector, amount, affectedQuotas);
        }

        /**
         * A quota matched by the selector, with its consumption at the time of the operation.
         */
        static class AffectedQuota {

            private final Set<String> identifiers;
            private final BigInteger consumption;

            /**
             * Same Jackson creator pattern, taking the identifiers and consumption properties.
             */
            @JsonCreator
            AffectedQuota(@JsonProperty("identifiers") Set<String> identifiers,
                          @JsonProperty("consumption") BigInteger consumption) {
                this.identifiers = identifiers;
                this.consumption = consumption;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                AffectedQuota that = (AffectedQuota) o;
                // Two affected quotas are equal only when both their identifier sets and their
                // consumptions match.
                return Objects.equals(identifiers, that.identifiers) && Objects.equals(consumption, that.consumption);
            }

            @Override
            public int hashCode() {
                return Objects.hash(identifiers, consumption);
            }
        }
    }
}
