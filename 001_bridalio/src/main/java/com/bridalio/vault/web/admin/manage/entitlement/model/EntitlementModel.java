/*
 * Wraps an entitlement with per-view figures for display: the user and group counts, the target
 * type and the default flag. Guid, type, summary and quotas are read from the wrapped entitlement
 * on each call, while the counts and target type are held here and can be changed after
 * construction.
 */
package com.bridalio.vault.web.admin.manage.entitlement.model;

import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.mapToModel;

import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.entitlement.QuotaEntitlement;
import com.bridalio.vault.web.admin.manage.quota.model.QuotaModel;

import java.util.Collections;
import java.util.List;

public class EntitlementModel {

	private Entitlement entitlement;
	private long countOfUsers;
	private long countOfGroups;
	private EntitlementTargetType targetType;
	private boolean defaultEntitlement;

	public EntitlementModel(Entitlement entitlement, long countOfUsers, long countOfGroups, EntitlementTargetType targetType, boolean defaultEntitlement) {
		this.entitlement = entitlement;
		this.countOfUsers = countOfUsers;
		this.countOfGroups = countOfGroups;
		this.targetType = targetType;
		this.defaultEntitlement = defaultEntitlement;
	}

	public String getGuid() {
		return entitlement.getGuid();
	}

	public EntitlementType getType() {
		return entitlement.getType();
	}

	/**
	 * Only a QuotaEntitlement carries quotas, and each of its quotas is mapped to a QuotaModel.
	 * Any other entitlement type yields an empty list rather than null, so a view can iterate over
	 * the result without a check.
	 */
	public List<QuotaModel> getQuotas() {
		return entitlement instanceof QuotaEntitlement ? mapToModel(((QuotaEntitlement)entitlement).getQuotas(), QuotaModel::new) : Collections.<QuotaModel>emptyList();
	}

	public String getSummary() {
		return entitlement.getSummary();
	}

	public long getCountOfUsers() {
		return countOfUsers;
	}

	public void setCountOfUsers(long countOfUsers) {
		this.countOfUsers = countOfUsers;
	}

	public long getCountOfGroups() {
		return countOfGroups;
	}

	public void setCountOfGroups(long countOfGroups) {
		this.countOfGroups = countOfGroups;
	}

	public EntitlementTargetType getTargetType() {
		return targetType;
	}

	public void setTargetType(EntitlementTargetType targetType) {
		this.targetType = targetType;
	}

    /**
     * There is no setter for this flag, so it keeps the value given to the constructor.
     */
    public boolean isDefaultEntitlement() {
		return defaultEntitlement;
	}
}
