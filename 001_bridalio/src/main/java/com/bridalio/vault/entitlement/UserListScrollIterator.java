/*
 * Splits a scroll of user IDs into batches and loads each batch as User objects through
 * UserManagement. next drains up to batchSize IDs from the scroll into one loadUsersByIds call;
 * iterator() returns this, so iterating consumes the shared scroll once.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.service.usermanagement.UserManagement;

import java.util.Iterator;
import java.util.List;

public class UserListScrollIterator implements Iterator<List<User>>, Iterable<List<User>> {

    private Scroll<String> userIds;
    private int batchSize;
    private UserManagement userManagement;

    UserListScrollIterator(Scroll<String> userIds, UserManagement userManagement, int batchSize) {
        this.userIds = userIds;
        this.userManagement = userManagement;
        this.batchSize = batchSize;
    }

    @Override
    public boolean hasNext() {
        return userIds.hasNext();
    }

    @Override
    public List<User> next() {
        return getNextBatch();
    }

    private List<User> getNextBatch() {
        int count = 0;
        List<String> userIdsPart = Lists.newArrayList();
        for (String userId : userIds) {
            userIdsPart.add(userId);
            count++;
            // Stops after every batchSize IDs, so a size of 5 turns 12 IDs into batches of 5, 5
            // and 2; a batchSize of zero throws ArithmeticException.
            if (count % batchSize == 0) {
                break;
            }
        }
        return userManagement.loadUsersByIds(userIdsPart);
    }

    @Override
    public Iterator<List<User>> iterator() {
        return this;
    }
}
