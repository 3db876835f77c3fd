/*
 * Maps each rounding choice to a java.math RoundingMode; at whole units 2.5 gives 3, 2 and 3 under
 * HALF_UP, DOWN and UP.
 */
package com.bridalio.vault.domain.cashdesk;

import java.math.RoundingMode;

public enum RoundingType {
    HALF_UP(RoundingMode.HALF_UP),
    DOWN(RoundingMode.DOWN),
    UP(RoundingMode.UP);

    private final RoundingMode mode;

    RoundingType(RoundingMode mode) {
        this.mode = mode;
    }

    public RoundingMode getMode() {
        return mode;
    }
}
