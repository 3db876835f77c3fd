/*
 * Four calendar units, from days to years; the enum has no behaviour of its own.
 */
package com.bridalio.vault.domain.administration;

public enum RefundPeriodUnitType {
    DAYS,
    WEEKS,
    MONTHS,
    YEARS
}
