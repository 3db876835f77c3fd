/*
 * The worker calls startProcessing and the increment methods. ProgressService.store copies the
 * counters into the row, and when it finds the row TERMINATED it calls terminate, after which the
 * next checked increment throws ProgressTerminatedException. The unchecked incrementProcessed
 * never throws, so it can record work done after termination.
 */
package com.bridalio.appinfrastructure.web.progress;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The counters of a running progress, kept in memory by the thread doing the work and stored periodically
 * by {@link ProgressDeltaTimerTask}. Thread-safe.
 */
public class ProgressDelta {

    private final long id;
    private final AtomicLong processed = new AtomicLong();
    private final AtomicLong total = new AtomicLong();
    /**
     * Starts as NEW and changes only through startProcessing; store writes it to the row on each
     * run.
     */
    private volatile ProgressStatus status = ProgressStatus.NEW;
    private volatile boolean terminated;
    private volatile String terminatedBy;

    public ProgressDelta(long id) {
        this.id = id;
    }

    public void startProcessing() {
        status = ProgressStatus.PROCESSING;
    }

    /**
     * The check comes before the addition, so a call that throws leaves the total unchanged.
     */
    public void incrementTotalWithTerminatedCheck(long count) {
        checkTerminated();
        total.addAndGet(count);
    }

    public void incrementProcessed(int count) {
        processed.addAndGet(count);
    }

    public void incrementProcessedWithTerminatedCheck(int count) {
        checkTerminated();
        incrementProcessed(count);
    }

    public void incrementProcessedWithTerminatedCheck() {
        incrementProcessedWithTerminatedCheck(1);
    }

    long getId() {
        return id;
    }

    long getProcessed() {
        return processed.get();
    }

    long getTotal() {
        return total.get();
    }

    ProgressStatus getStatus() {
        return status;
    }

    /**
     * Makes the next check throw {@link ProgressTerminatedException}.
     */
    void terminate(String terminatedBy) {
        // terminatedBy is written before the volatile flag, so a thread that sees terminated set
        // also sees the name.
        this.terminatedBy = terminatedBy;
        this.terminated = true;
    }

    private void checkTerminated() {
        if (terminated) {
            throw new ProgressTerminatedException(terminatedBy);
        }
    }
}
