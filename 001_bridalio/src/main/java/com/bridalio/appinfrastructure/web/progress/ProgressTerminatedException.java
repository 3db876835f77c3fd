package com.bridalio.appinfrastructure.web.progress;

/**
 * Thrown to the thread doing the work once an administrator has terminated its progress.
 */
public class ProgressTerminatedException extends RuntimeException {

    private final String terminatedBy;

    public ProgressTerminatedException(String terminatedBy) {
        super(String.format("Progress was terminated by %s.", terminatedBy));
        this.terminatedBy = terminatedBy;
    }

    public String getTerminatedBy() {
        return terminatedBy;
    }
}
