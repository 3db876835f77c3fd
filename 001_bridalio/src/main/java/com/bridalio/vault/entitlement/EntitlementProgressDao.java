package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.web.progress.ProgressDao;
import com.bridalio.appinfrastructure.web.progress.ProgressStatus;

import java.util.Optional;

import org.springframework.stereotype.Repository;

/**
 * Dao for manipulation and reading of {@link com.bridalio.vault.entitlement.RefreshEntitlementProgress}.
 */
@Repository
public class EntitlementProgressDao extends ProgressDao {


    /**
     * Returns active progress for specified entitlement (i.e. which has non terminating status).
     * If more progresses with non terminating statuses are found, then is returned only a newest one.
     *
     * @param entitlementGuid GUID of entitlement
     * @return active progress for specified entitlement
     * @see ProgressStatus#nonTerminatingStatuses nonTerminatingStatuses
     */
    public Optional<RefreshEntitlementProgress> findActiveForEntitlement(String entitlementGuid) {
        // The subquery keeps only the newest non-terminating progress by updatedAt. uniqueResult
        // expects at most one row, so two rows sharing that maximum updatedAt give more than one.
        RefreshEntitlementProgress progress = (RefreshEntitlementProgress) getSession()
                .createQuery("from RefreshEntitlementProgress where entitlementGuid = :entitlementGuid " +
                        "and status in (:nonTerminatingStatuses) " +
                        "and updatedAt = (select Max(updatedAt) from RefreshEntitlementProgress " +
                        "where entitlementGuid = :entitlementGuid and status in (:nonTerminatingStatuses))")
                .setString("entitlementGuid", entitlementGuid)
                .setParameterList("nonTerminatingStatuses", ProgressStatus.nonTerminatingStatuses())
                .uniqueResult();
        // No active progress gives an empty Optional.
        return Optional.ofNullable(progress);
    }
}
