/*
 * Declares the reads for Spm on top of BaseDao. These are a filtered page of all of them, a lookup
 * by id or serial number, and a filtered page of one Spm's closures by maintainer user type and
 * date range. The rest return a single closure and the maintainer list.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.SpmMaintainer;
import com.bridalio.vault.domain.spm.UserType;

import java.util.List;

import org.joda.time.DateTime;

public interface SpmDao extends BaseDao {

    FilterResult<Spm> getAllSpms(BaseFilter filter);

    Spm getSpm(Long spmId);

    Spm findBySerialNumber(String serialNumber);

    FilterResult<SpmClosure> getSpmClosures(Long spmId, UserType maintainer, DateTime fromDate, DateTime toDate, BaseFilter filter);

    SpmClosure getSpmClosure(Long closureId);

    List<SpmMaintainer> getSpmMaintainers();
}
