/*
 * Declares the administration of SPMs: reading them one at a time or as a filtered page, renaming
 * them, and authorizing one or granting or removing authorization for several at once. It also
 * reads the closures of an SPM and the list of maintainers.
 */
package com.bridalio.vault.service.spm;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.SpmMaintainer;
import com.bridalio.vault.domain.spm.UserType;

import java.util.List;

import org.joda.time.DateTime;

public interface SpmAdministrationService
{
    void authorize(long spmId);

    FilterResult<Spm> getAllSpms(BaseFilter filter);

    Spm getSpm(Long spmId);

    /**
     * Closures are narrowed by SPM, maintainer type and a from/to date range, and the BaseFilter
     * pages and sorts them.
     */
    FilterResult<SpmClosure> getSpmClosures(Long spmId, UserType maintainer, DateTime fromDate, DateTime toDate, BaseFilter filter);

    SpmClosure getSpmClosure(Long closureId);

    void grantAuthorization(List<Long> spmIds);

    void removeAuthorization(List<Long> spmIds);

    void renameSpm(Long spmId, String newName);

    List<SpmMaintainer> getSpmMaintainers();
}
