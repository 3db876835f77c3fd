/*
 * Current instant as a Joda DateTime in UTC, whatever the JVM default zone.
 */
package com.bridalio.quota.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DateUtil {

    private DateUtil() {
    }

    public static DateTime nowUtc() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
