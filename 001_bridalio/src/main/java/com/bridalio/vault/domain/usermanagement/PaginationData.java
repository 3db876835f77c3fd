/*
 * Holds a requested page number and page size, which are fixed at construction because there are
 * no setters.
 */
package com.bridalio.vault.domain.usermanagement;

public class PaginationData {
    private long pageNumber;
    private long pageSize;

    /**
     * Leaves both values at 0.
     */
    public PaginationData() {
    }

    public PaginationData(long pageNumber, long pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public long getPageSize() {
        return pageSize;
    }
}
