package com.bridalio.vault.engine.entitlement;

import java.math.BigInteger;
import java.util.List;

/**
 * The amount reserved by a transaction.
 */
public class ReservationAmount {

    /**
     * Reserved quantity of the quota given by its identifiers.
     */
    public static class QuotaReservationObject {

        private final List<QuotaIdentifierObject> identifiers;
        private final BigInteger value;

        public QuotaReservationObject(List<QuotaIdentifierObject> identifiers, BigInteger value) {
            this.identifiers = identifiers;
            this.value = value;
        }
    }

    public static class QuotaIdentifierObject {

        private final String name;

        public QuotaIdentifierObject(String name) {
            this.name = name;
        }
    }
}
