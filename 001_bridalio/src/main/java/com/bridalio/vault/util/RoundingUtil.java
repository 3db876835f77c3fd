/*
 * Rounds an amount with BigDecimal.setScale to the configured fraction digits and rounding mode,
 * and returns the rounded value together with what rounding removed.
 */
package com.bridalio.vault.util;

import com.bridalio.vault.util.configuration.ApplicationConfiguration;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rounds amounts to the configured fraction digits with the configured rounding type.
 */
@Component
public class RoundingUtil {

    @Autowired
    private ApplicationConfiguration applicationConfiguration;

    public RoundingResult round(final BigDecimal amount) {
        // If the configured mode is UNNECESSARY and the amount has more digits than allowed,
        // setScale throws an ArithmeticException.
        BigDecimal roundedValue = amount.setScale(applicationConfiguration.getFractionDigits(),
                applicationConfiguration.getRoundingMode());
        // Example with 2 digits and HALF_UP: 10.005 rounds to 10.01, and the difference is 10.005
        // - 10.01 = -0.005.
        return new RoundingResult(roundedValue, amount.subtract(roundedValue));
    }

    public static class RoundingResult {
        public final BigDecimal roundedValue;
        // the amount minus the rounded value
        public final BigDecimal roundingDifference;

        public RoundingResult(final BigDecimal roundedValue, final BigDecimal roundingDifference) {
            this.roundedValue = roundedValue;
            this.roundingDifference = roundingDifference;
        }
    }
}
