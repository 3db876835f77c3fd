/*
 * Fetches from the email queue one QuotaEmail whose last attempt is at or before a given time,
 * preferring the one with the fewest attempts.
 */
package com.bridalio.quota.notification.email;

import com.bridalio.appinfrastructure.db.AbstractDao;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class EmailDao extends AbstractDao {

    /**
     * The time bound is inclusive, and setMaxResults(1) keeps uniqueResult from failing when
     * several rows match; an empty Optional means none qualifies.
     */
    public Optional<QuotaEmail> findEmailBefore(ZonedDateTime time) {
        Criteria criteria = getSession().createCriteria(QuotaEmail.class);
        criteria.add(Restrictions.le("lastAttemptDate", time));
        criteria.addOrder(Order.asc("attempt"));
        criteria.setMaxResults(1);
        return Optional.ofNullable((QuotaEmail) criteria.uniqueResult());
    }
}
