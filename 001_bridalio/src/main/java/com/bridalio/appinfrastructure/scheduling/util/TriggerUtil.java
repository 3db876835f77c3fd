package com.bridalio.appinfrastructure.scheduling.util;

import com.bridalio.appinfrastructure.scheduling.schedulingperiod.SchedulingPeriod;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.TriggerBuilder;

/**
 * Quartz triggers for {@link SchedulingPeriod}s.
 */
public final class TriggerUtil {

    private TriggerUtil() {
    }

    /**
     * @return a trigger that fires at the start of each period after {@code start}
     */
    public static TriggerBuilder<CronTrigger> createTriggerBuilder(final SchedulingPeriod period, final DateTime start) {
        return TriggerBuilder.newTrigger()
                .startAt(start.toDate())
                .withSchedule(CronScheduleBuilder.cronSchedule(period.getCronExpression()).inTimeZone(TimeZone.getTimeZone("UTC")));
    }
}
