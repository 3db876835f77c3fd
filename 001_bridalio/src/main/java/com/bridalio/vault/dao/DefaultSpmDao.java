/*
 * Hibernate reads of Spm entities, their closures and their maintainers. getAllSpms and
 * getSpmClosures each build one criteria for the total count and a second for the page the filter
 * selects, and return both in a FilterResult with the filter. Closure date filters are half-open,
 * including the lower bound and excluding the upper.
 */
package com.bridalio.vault.dao;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.SpmMaintainer;
import com.bridalio.vault.domain.spm.UserType;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class DefaultSpmDao extends AbstractDao implements SpmDao {

	@Override
	public FilterResult<Spm> getAllSpms(final BaseFilter filter) {
		// No restriction is added, so the count covers every Spm and the filter only picks the
		// page.
		return new FilterResult<>(count(getSession().createCriteria(Spm.class)), results(getSession().createCriteria(Spm.class), filter), filter);
	}

	@Override
	public Spm getSpm(final Long spmId) {
		return getSession().get(Spm.class, spmId);
	}

	@Override
	public Spm findBySerialNumber(final String serialNumber) {
		// Returns null for an unknown serial number; uniqueResult throws if two rows share it.
		return (Spm) getSession().createQuery("from Spm where serialNumber = :serialNumber")
				.setString("serialNumber", serialNumber).uniqueResult();
	}

	@Override
	public FilterResult<SpmClosure> getSpmClosures(final Long spmId, final UserType maintainer, final DateTime fromDate, final DateTime toDate,
			final BaseFilter filter) {
		return new FilterResult<>(
				count(spmClosuresCriteria(spmId, maintainer, fromDate, toDate)),
				results(spmClosuresCriteria(spmId, maintainer, fromDate, toDate), filter),
				filter);
	}

	@Override
	public SpmClosure getSpmClosure(final Long closureId) {
		return getSession().get(SpmClosure.class, closureId);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<SpmMaintainer> getSpmMaintainers() {
		return getSession().createQuery("from SpmMaintainer order by name").list();
	}

	private Criteria spmClosuresCriteria(final Long spmId, final UserType maintainer, final DateTime fromDate, final DateTime toDate) {
		Criteria criteria = getSession().createCriteria(SpmClosure.class);
		// The spmId restriction is always added, unlike the optional ones below.
		criteria.add(Restrictions.eq("spm.id", spmId));
		if (maintainer != null) {
			// The join to the maintainer is created only when filtering by its user type, so the
			// unfiltered query joins nothing.
			criteria.createAlias("maintainer", "maintainer");
			criteria.add(Restrictions.eq("maintainer.userType", maintainer));
		}
		if (fromDate != null) {
			// A closure matches when it starts at or after fromDate and ends strictly before
			// toDate.
			criteria.add(Restrictions.ge("fromDate", fromDate));
		}
		if (toDate != null) {
			criteria.add(Restrictions.lt("toDate", toDate));
		}
		return criteria;
	}
}
