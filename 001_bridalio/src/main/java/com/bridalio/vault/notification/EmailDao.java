package com.bridalio.vault.notification;

import com.bridalio.appinfrastructure.db.AbstractDao;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.vault.domain.notification.Email;

import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
public class EmailDao extends AbstractDao {

    /**
     * Returns number of all queued e-mails.
     *
     * @return number of all queued e-mails
     */
    public int emailsCount() {
        Criteria criteria = getSession().createCriteria(Email.class);
        return count(criteria);
    }

    /**
     * Returns all emails stored in database in form of scrollable results.
     * Caller must iterate over all results and close iteration to ensure that pessimistic lock was terminated properly
     *
     * @return result for iterating over all emails from database
     */
    public Scroll<Email> allEmails() {
        Criteria criteria = getSession().createCriteria(Email.class, "email");
        criteria.setLockMode("email", LockMode.PESSIMISTIC_WRITE);
        // Forward-only and read-only, fetching 10000 rows per round trip, so the whole queue is
        // streamed rather than loaded at once.
        ScrollableResults scroll = criteria.setReadOnly(true).setFetchSize(10000).scroll(ScrollMode.FORWARD_ONLY);
        return new Scroll<>(scroll);
    }

    /**
     * Returns one e-mail whose last attempt is at or before the given time, preferring the lowest
     * attempt count so repeatedly failing e-mails yield to fresher ones. Empty when none
     * qualifies.
     */
    public Optional<Email> findEmailBefore(DateTime time) {
        Criteria criteria = getSession().createCriteria(Email.class);
        criteria.add(Restrictions.le("lastAttemptDate", time));
        criteria.addOrder(Order.asc("attempt"));
        criteria.setMaxResults(1);
        return Optional.ofNullable((Email) criteria.uniqueResult());
    }
}
