/*
 * Pages through the users of one cost center, loading batchSize users per next() call through
 * UserManagement. Each page response updates totalPages and lastBatchSize, which hasNext and
 * getTotalUsers read, so those values mean something only after a page is loaded. It is its own
 * single-pass Iterable.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.bridalio.vault.domain.usermanagement.PagedResponse;
import com.bridalio.vault.domain.usermanagement.PaginationData;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.service.usermanagement.UserManagement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserListOfGroupIterator implements Iterator<List<User>>, Iterable<List<User>> {

    private long group;
    private long pageNumber = 0;
    /**
     * Starting at 1 makes hasNext true before any request, so the first page is always fetched and
     * its response sets the real page count.
     */
    private long totalPages = 1;
    private long lastBatchSize = 0;
    private int batchSize;
    private UserManagement userManagement;

    UserListOfGroupIterator(String group, UserManagement userManagement,
                     int batchSize) {
        this.group = Long.valueOf(group);
        this.userManagement = userManagement;
        this.batchSize = batchSize;
    }

    public long getTotalUsers() {
        // Counts every page but the latest as full: batch 50, 4 pages, latest page of 12 gives
        // 50*3+12 = 162.
        return (long) batchSize * (totalPages - 1) + lastBatchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public long getLastBatchSize() {
        return lastBatchSize;
    }

    @Override
    public boolean hasNext() {
        return pageNumber < totalPages;
    }

    @Override
    public List<User> next() {
        return getNextPage(pageNumber++);
    }

    private List<User> getNextPage(long pageNumber) {
        PagedResponse<User> page = userManagement.loadUsersInCostCenter(group,
                new PaginationData(pageNumber, batchSize));
        this.totalPages = page.getTotalPages();
        ArrayList<User> users = Lists.newArrayList(page.getContent());
        this.lastBatchSize = users.size();
        return users;
    }

    @Override
    public Iterator<List<User>> iterator() {
        return this;
    }
}
