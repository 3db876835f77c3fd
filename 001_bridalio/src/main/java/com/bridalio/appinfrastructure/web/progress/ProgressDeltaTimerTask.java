package com.bridalio.appinfrastructure.web.progress;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the counters of a {@link ProgressDelta} each time it runs.
 */
public class ProgressDeltaTimerTask extends TimerTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressDeltaTimerTask.class);

    private final ProgressService progressService;
    private final ProgressDelta progressDelta;

    public ProgressDeltaTimerTask(ProgressService progressService, ProgressDelta progressDelta) {
        this.progressService = progressService;
        this.progressDelta = progressDelta;
    }

    @Override
    public void run() {
        try {
            progressService.store(progressDelta);
        } catch (RuntimeException e) {
            // an exception leaving run() would stop the timer for good
            LOGGER.warn("Progress [{}] could not be stored: {}", progressDelta.getId(), e.getMessage());
        }
    }
}
