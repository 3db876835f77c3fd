package com.bridalio.vault.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public final class DateUtil {

    private DateUtil() {
    }

    public static DateTime nowUtc() {
        return DateTime.now(DateTimeZone.UTC);
    }

    /**
     * The start of the day in UTC, or null.
     */
    public static DateTime toUtc(final LocalDate date) {
        return date != null ? date.toDateTimeAtStartOfDay(DateTimeZone.UTC) : null;
    }

    /**
     * The start of the next day in UTC (an exclusive upper bound of the day), or null.
     */
    public static DateTime toUtcPlusOneDay(final LocalDate date) {
        return date != null ? date.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusDays(1) : null;
    }
}
