package com.bridalio.appinfrastructure.db.filtering;

/**
 * Paging and sorting of a list; bound from the request parameters page, pageSize, sortColumn and sortOrder.
 * A null page or page size means no paging.
 */
public class BaseFilter<C extends SortColumn> {

    private Integer page = 1;
    private Integer pageSize = 20;
    private C sortColumn;
    private SortOrder sortOrder = SortOrder.ASC;

    protected BaseFilter(final C sortColumn) {
        this.sortColumn = sortColumn;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(final Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(final Integer pageSize) {
        this.pageSize = pageSize;
    }

    public C getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(final C sortColumn) {
        this.sortColumn = sortColumn;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
