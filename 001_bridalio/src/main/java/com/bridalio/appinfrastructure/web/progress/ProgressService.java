package com.bridalio.appinfrastructure.web.progress;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, reads and updates {@link Progress} rows. Not a bean of its own: each kind of progress has a service
 * extending it.
 */
@Transactional
public class ProgressService {

    @Autowired
    private ProgressDao progressDao;

    /**
     * Saves the progress in a transaction of its own, so that the row is visible to the threads doing the work
     * (and to the timer storing their counters) before the caller's transaction ends.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public <T extends Progress> T create(T progress) {
        progressDao.save(progress);
        return progress;
    }

    @SuppressWarnings("unchecked")
    public <T extends Progress> Optional<T> find(long id) {
        return Optional.ofNullable((T) progressDao.find(id));
    }

    public void terminate(Long id, String terminatedBy) {
        Progress progress = progressDao.findForUpdate(id);
        if (progress != null && ProgressStatus.nonTerminatingStatuses().contains(progress.getStatus())) {
            progress.setStatus(ProgressStatus.TERMINATED);
            progress.setTerminatedBy(terminatedBy);
            progress.setUpdatedAt(OffsetDateTime.now());
        }
    }

    /**
     * Stores the counters and status of the delta, unless the progress has ended meanwhile; if it was terminated,
     * the delta is told so.
     */
    public void store(ProgressDelta delta) {
        store(delta, delta.getStatus());
    }

    public void finish(ProgressDelta delta) {
        store(delta, ProgressStatus.FINISHED);
    }

    /**
     * Runs in a transaction of its own: the caller's transaction is usually rolled back after the failure.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void fail(long id, String message) {
        Progress progress = progressDao.findForUpdate(id);
        if (progress != null && ProgressStatus.nonTerminatingStatuses().contains(progress.getStatus())) {
            progress.setStatus(ProgressStatus.FAILED);
            progress.setUpdatedAt(OffsetDateTime.now());
        }
    }

    private void store(ProgressDelta delta, ProgressStatus status) {
        Progress progress = progressDao.findForUpdate(delta.getId());
        if (progress == null) {
            return;
        }
        if (progress.getStatus() == ProgressStatus.TERMINATED) {
            delta.terminate(progress.getTerminatedBy());
        } else if (ProgressStatus.nonTerminatingStatuses().contains(progress.getStatus())) {
            progress.setProcessed(delta.getProcessed());
            progress.setTotal(delta.getTotal());
            progress.setStatus(status);
            progress.setUpdatedAt(OffsetDateTime.now());
        }
    }
}
