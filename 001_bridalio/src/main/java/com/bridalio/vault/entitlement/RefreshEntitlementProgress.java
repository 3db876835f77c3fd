/*
 * Persistent progress record for refreshing a single entitlement, stored as a Progress row with
 * discriminator REFRESH_ENTITLEMENT and a mandatory ENTITLEMENT_GUID column. OffsetDateTime fields
 * are mapped through the Jadira PersistentOffsetDateTime type.
 */
package com.bridalio.vault.entitlement;

import com.bridalio.appinfrastructure.web.progress.Progress;
import com.bridalio.appinfrastructure.web.progress.ProgressStatus;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.TypeDef;
import org.jadira.usertype.dateandtime.threeten.PersistentOffsetDateTime;

@Entity
@TypeDef(name = "OffsetDateTime", typeClass = PersistentOffsetDateTime.class, defaultForType = OffsetDateTime.class)
@DiscriminatorValue("REFRESH_ENTITLEMENT")
public class RefreshEntitlementProgress extends Progress {

    @Column(name = "ENTITLEMENT_GUID", nullable = false)
    private String entitlementGuid;

    /**
     * Builds a fresh record in status NEW with processed and total at 0; createdAt and updatedAt
     * share one timestamp taken with the offset of the system default zone.
     */
    public static RefreshEntitlementProgress of(String entitlementGuid, String createdBy) {
        OffsetDateTime now = ZonedDateTime.now().toOffsetDateTime();

        RefreshEntitlementProgress progress = new RefreshEntitlementProgress();
        progress.setEntitlementGuid(entitlementGuid);
        progress.setProcessed(0L);
        progress.setTotal(0L);
        progress.setStatus(ProgressStatus.NEW);
        progress.setCreatedAt(now);
        progress.setCreatedBy(createdBy);
        progress.setUpdatedAt(now);

        return progress;
    }

    public String getEntitlementGuid() {
        return entitlementGuid;
    }

    public void setEntitlementGuid(String entitlementGuid) {
        this.entitlementGuid = entitlementGuid;
    }
}
