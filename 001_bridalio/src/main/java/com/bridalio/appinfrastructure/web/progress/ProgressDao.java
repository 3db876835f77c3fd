package com.bridalio.appinfrastructure.web.progress;

import com.bridalio.appinfrastructure.db.AbstractDao;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;

/**
 * Reads and locks {@link Progress} rows; each kind of progress has its own concrete DAO.
 */
public abstract class ProgressDao extends AbstractDao {

    Progress find(long id) {
        return getSession().get(Progress.class, id);
    }

    /**
     * Reads the current row and locks it for writing until the end of the transaction.
     */
    Progress findForUpdate(long id) {
        return getSession().get(Progress.class, id, new LockOptions(LockMode.PESSIMISTIC_WRITE));
    }
}
