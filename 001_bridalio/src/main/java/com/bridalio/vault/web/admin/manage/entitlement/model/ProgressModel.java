/*
 * Copies a Progress record into plain fields for display, storing the status as its enum constant
 * name and the creation time as a ZonedDateTime.
 */
package com.bridalio.vault.web.admin.manage.entitlement.model;

import com.bridalio.appinfrastructure.web.progress.Progress;
import com.bridalio.appinfrastructure.web.progress.ProgressStatus;

import java.time.ZonedDateTime;

public class ProgressModel {

	private long id;
	private long processed;
	private long total;
	private String status;
	private ZonedDateTime createdAt;
	private String createdBy;

	public static ProgressModel of(Progress progress) {
		ProgressModel model = new ProgressModel();
		model.id = progress.getId();
		model.processed = progress.getProcessed();
		model.total = progress.getTotal();
		model.status = progress.getStatus().name();
		model.createdAt = progress.getCreatedAt().toZonedDateTime();
		model.createdBy = progress.getCreatedBy();
		return model;
	}

	/**
	 * Builds a model that carries only the FAILED status name. The id, processed and total stay 0,
	 * and createdAt and createdBy stay null, so anything that renders it must tolerate those
	 * nulls.
	 */
	public static ProgressModel failed() {
		ProgressModel model = new ProgressModel();
		model.status = ProgressStatus.FAILED.name();
		return model;
	}

	public long getId() {
		return id;
	}

	public long getProcessed() {
		return processed;
	}

	public long getTotal() {
		return total;
	}

	public String getStatus() {
		return status;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}
}
