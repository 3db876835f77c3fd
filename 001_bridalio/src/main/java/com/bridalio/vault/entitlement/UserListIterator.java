/*
 * Iterates over users in batches: the id list is cut into partitions of batchSize ids, and each
 * next() loads one partition's users through UserManagement. It is its own Iterable, so it can be
 * traversed only once.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.service.usermanagement.UserManagement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UserListIterator implements Iterator<List<User>>, Iterable<List<User>> {

    private List<List<String>> userIds;
    private int userIdsIndex = 0;
    private UserManagement userManagement;

    UserListIterator(List<String> userIds, UserManagement userManagement,
                     int batchSize) {
        // Lists.partition gives views of batchSize ids with a shorter last one: 45 ids with batch
        // 20 give 20, 20 and 5; a batch size below 1 throws IllegalArgumentException.
        this.userIds = Lists.partition(userIds, batchSize);
        this.userManagement = userManagement;
    }

    @Override
    public boolean hasNext() {
        return userIds != null && userIdsIndex < userIds.size();
    }

    @Override
    public List<User> next() {
        return getNextBatch(userIdsIndex++);
    }

    /**
     * An index past the last partition yields an empty list without calling UserManagement.
     */
    private List<User> getNextBatch(int index) {
        if (userIds != null && index < userIds.size()) {
            return userManagement.loadUsersByIds(userIds.get(index));
        }
        return Collections.emptyList();
    }

    @Override
    public Iterator<List<User>> iterator() {
        return this;
    }
}
