/*
 * True for zero and positive values; a null argument throws NullPointerException.
 */
package com.bridalio.quota.util;

import java.math.BigInteger;

public final class BigIntegerMath {

    private BigIntegerMath() {
    }

    public static boolean greatherOrEqualsZero(final BigInteger value) {
        return value.signum() >= 0;
    }
}
