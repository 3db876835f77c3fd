/*
 * The stored state of a long-running job: processed and total counters, status, who created or
 * terminated it, and timestamps. All kinds of progress share the PROGRESS table and are told apart
 * by the DISCRIMINATOR column, so each concrete subclass is an entity of its own. Rows are created
 * through ProgressService.create and updated from a ProgressDelta by ProgressService.store and
 * finish, or by fail and terminate.
 */
package com.bridalio.appinfrastructure.web.progress;

import java.time.OffsetDateTime;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "PROGRESS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DISCRIMINATOR")
public abstract class Progress {

    /**
     * Ids come from the PROGRESS_SEQUENCE database sequence and are assigned on save.
     */
    @Id
    @GeneratedValue(generator = "PROGRESS_SEQUENCE")
    @SequenceGenerator(name = "PROGRESS_SEQUENCE", sequenceName = "PROGRESS_SEQUENCE")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PROCESSED", nullable = false)
    private long processed;

    @Column(name = "TOTAL", nullable = false)
    private long total;

    /**
     * Stored by constant name, so renaming a ProgressStatus constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STATUS", nullable = false)
    private ProgressStatus status;

    /**
     * Mapped with the Jadira user type so that the offset is kept. createdAt must be set before
     * saving because the column is not nullable.
     */
    @Column(name = "CREATED_AT", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentOffsetDateTime")
    private OffsetDateTime createdAt;

    @Column(name = "CREATED_BY")
    private String createdBy;

    /**
     * Has no getter; ProgressService sets it whenever it changes the status or counters.
     */
    @Column(name = "UPDATED_AT", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentOffsetDateTime")
    private OffsetDateTime updatedAt;

    /**
     * Set by ProgressService.terminate when it ends a running progress.
     */
    @Column(name = "TERMINATED_BY")
    private String terminatedBy;

    public Long getId() {
        return id;
    }

    public long getProcessed() {
        return processed;
    }

    public void setProcessed(long processed) {
        this.processed = processed;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    public void setStatus(ProgressStatus status) {
        this.status = status;
    }

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTerminatedBy() {
        return terminatedBy;
    }

    public void setTerminatedBy(String terminatedBy) {
        this.terminatedBy = terminatedBy;
    }
}
