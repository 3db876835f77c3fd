package com.bridalio.appinfrastructure.web.progress;

import java.util.EnumSet;
import java.util.Set;

public enum ProgressStatus {
    NEW,
    PROCESSING,
    FINISHED,
    FAILED,
    TERMINATED;

    /**
     * The statuses of a progress that is still running.
     */
    public static Set<ProgressStatus> nonTerminatingStatuses() {
        return EnumSet.of(NEW, PROCESSING);
    }
}
