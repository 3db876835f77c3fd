/*
 * Holds one page of results, a content collection plus page number, page size and total page
 * count. `convertContent` maps each element into a new response of another element type and copies
 * the paging numbers unchanged.
 */
package com.bridalio.vault.domain.usermanagement;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PagedResponse<T> {
    private Collection<T> content;
    private long pageNumber;
    private long pageSize;
    private long totalPages;

    /**
     * Leaves `content` null, so `convertContent` throws until `setContent` has been called.
     */
    public PagedResponse() {
    }

    public PagedResponse(Collection<T> content, long pageNumber, long pageSize, long totalPages) {
        this.content = content;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalPages = totalPages;
    }

    /**
     * Builds a List in the source collection's iteration order and leaves this response unchanged.
     * For example, page 2 of 5 holding three users maps to page 2 of 5 holding three converted
     * items.
     */
    public <E> PagedResponse<E> convertContent(Function<T, E> map) {
        PagedResponse<E> newPagedResponse = new PagedResponse<>();
        newPagedResponse.setPageNumber(this.pageNumber);
        newPagedResponse.setPageSize(this.pageSize);
        newPagedResponse.setTotalPages(this.totalPages);
        newPagedResponse.setContent(this.content.stream().map(map).collect(Collectors.toList()));
        return newPagedResponse;
    }

    public Collection<T> getContent() {
        return content;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public long getPageSize() {
        return pageSize;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public void setContent(Collection<T> content) {
        this.content = content;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }
}
