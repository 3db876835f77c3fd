package com.bridalio.appinfrastructure.scheduling.schedulingperiod;

/**
 * How often something recurs (e.g. a quota is recharged); each period starts at midnight UTC of its first day.
 */
public enum SchedulingPeriod {
    DAILY("0 0 0 * * ?"),
    WEEKLY("0 0 0 ? * MON"),
    MONTHLY("0 0 0 1 * ?"),
    YEARLY("0 0 0 1 1 ?");

    private final String cronExpression;

    SchedulingPeriod(final String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }
}
