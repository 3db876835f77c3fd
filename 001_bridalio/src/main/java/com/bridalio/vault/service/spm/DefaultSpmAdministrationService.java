/*
 * Manages spm records through SpmDao: looking them up, listing them and their closures, changing
 * their authorization state, and renaming them. Class-level @Transactional puts each public method
 * in a transaction. Lookups by id go through getSpm, which fails through Validate.notNull when the
 * DAO returns null. As a result, authorize, the bulk grant and remove methods, renameSpm and
 * getSpmClosures all reject an unknown id before changing anything for it.
 */
package com.bridalio.vault.service.spm;

import static com.bridalio.vault.domain.spm.SpmAuthorizationState.AUTHORIZED;
import static com.bridalio.vault.domain.spm.SpmAuthorizationState.NOT_AUTHORIZED;
import static com.bridalio.vault.exception.ErrorMessageKey.INVALID_STATE;
import static com.bridalio.vault.exception.ErrorMessageKey.SPM_NAME_ALREADY_EXISTS;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.vault.dao.SpmDao;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.SpmMaintainer;
import com.bridalio.vault.domain.spm.UserType;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.util.Validate;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DefaultSpmAdministrationService implements SpmAdministrationService
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSpmAdministrationService.class);

    /**
     * Field-injected; every read and write in this service goes through this DAO.
     */
    @Autowired
    private SpmDao spmDao;

    @Override
    public void authorize(long spmId)
    {
        LOGGER.debug("Attempting to authorize spm id [{}]", spmId);

        Spm spm = getSpm(spmId);
        // Single authorization is strict: an spm that is already AUTHORIZED fails with
        // INVALID_STATE instead of being ignored. grantAuthorization below does no such check.
        Validate.isTrue(spm.getAuthorizationState() == NOT_AUTHORIZED, INVALID_STATE,
                "Invalid spm state. Expected [%s], actual [%s]", NOT_AUTHORIZED, spm.getAuthorizationState());

        spm.setAuthorizationState(AUTHORIZED);
        spmDao.update(spm);

        LOGGER.info("Authorized spm [id:{}, name:{}]", spmId, spm.getName());
    }

    @Override
    public FilterResult<Spm> getAllSpms(BaseFilter filter)
    {
        return spmDao.getAllSpms(filter);
    }

    @Override
    public Spm getSpm(Long spmId)
    {
        // A null from the DAO means no spm with that id, and the next line turns that into a
        // failure.
        final Spm spm = spmDao.getSpm(spmId);
        Validate.notNull(spm, "Invalid spm id [%d]", spmId);

        return spm;
    }

    @Override
    public FilterResult<SpmClosure> getSpmClosures(
            Long spmId,
            UserType maintainer,
            DateTime fromDate,
            DateTime toDate,
            BaseFilter filter)
    {
        //check that the spm exists, will throw an exception if it is invalid
        getSpm(spmId);

        // Reached only when getSpm did not fail. The maintainer type, the date range and the
        // filter are passed to the DAO unchanged.
        return spmDao.getSpmClosures(spmId, maintainer, fromDate, toDate, filter);
    }

    @Override
    public SpmClosure getSpmClosure(Long closureId)
    {
        final SpmClosure closure = spmDao.getSpmClosure(closureId);
        Validate.notNull(closure, "Invalid spm closure id [%d]", closureId);

        return closure;
    }

    @Override
    public void grantAuthorization(List<Long> spmIds)
    {
        Validate.notNull(spmIds, "spmIds cannot be null");

        // Ids are handled in list order. An empty list does nothing, and a duplicate id is simply
        // set and updated twice. An unknown id makes getSpm fail at that element, so later ids are
        // never reached, and the updates already made share this method's transaction.
        for (Long spmId : spmIds)
        {
            Spm spm = getSpm(spmId);
            spm.setAuthorizationState(AUTHORIZED);
            spmDao.update(spm);

            LOGGER.info("Authorized spm [id:{}, name:{}]", spmId, spm.getName());
        }
    }

    @Override
    public void removeAuthorization(List<Long> spmIds)
    {

        Validate.notNull(spmIds, "spmIds cannot be null");

        for (Long spmId : spmIds)
        {
            Spm spm = getSpm(spmId);
            // No state check is made, so an spm that is already NOT_AUTHORIZED is set and updated
            // again.
            spm.setAuthorizationState(NOT_AUTHORIZED);
            spmDao.update(spm);

            LOGGER.info("Unauthorized spm [id:{}, name:{}]", spmId, spm.getName());
        }
    }

    @Override
    public void renameSpm(Long spmId, String newName)
    {
        // A blank name is rejected before any lookup, so no spm is loaded or changed.
        Validate.notBlank(newName, "newName cannot be blank");

        LOGGER.debug("Attempting to rename spm id [{}] to [{}]", spmId, newName);

        Spm spm = getSpm(spmId);
        spm.setName(newName);

        try
        {
            // Any DataIntegrityViolationException from this update is reported as a name clash,
            // using SPM_NAME_ALREADY_EXISTS and a user-facing message.
            spmDao.update(spm);
        }
        catch (DataIntegrityViolationException e)
        {
            throw new IllegalInputException(e, "A Payment Machine with the name you have entered already exists.",
                    SPM_NAME_ALREADY_EXISTS);
        }

        LOGGER.info("Renamed spm [id:{}, name:{}]", spmId, spm.getName());
    }

    @Override
    public List<SpmMaintainer> getSpmMaintainers()
    {
        return spmDao.getSpmMaintainers();
    }

}
