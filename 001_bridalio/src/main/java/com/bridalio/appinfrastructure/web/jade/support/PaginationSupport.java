/*
 * Copies page, size and total from a FilterResult at construction and captures the current servlet
 * request from RequestContextHolder. It must therefore be built on the request thread for linkTo
 * to work.
 */
package com.bridalio.appinfrastructure.web.jade.support;

import com.bridalio.appinfrastructure.db.filtering.FilterResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * What the pagination mixin shows for a {@link FilterResult}: the page, the page count and links to other pages
 * of the current request (its other parameters kept).
 */
public class PaginationSupport<T> {

    private final int page;
    private final int pageSize;
    private final int total;
    private final HttpServletRequest request;

    public PaginationSupport(final FilterResult<T> result) {
        this.page = result.getPage();
        this.pageSize = result.getPageSize();
        this.total = result.getTotal();
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        this.request = attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public int getPageCount() {
        // Ceiling division: a total of 41 with size 20 gives (41 + 19) / 20 = 3 pages. Zero
        // results still show one page, as does a page size that is not positive.
        return pageSize <= 0 ? 1 : Math.max(1, (total + pageSize - 1) / pageSize);
    }

    public String linkTo(final int targetPage) {
        // Rebuilds the current URL with only page replaced, so filter and sort parameters carry
        // over. It needs the request captured in the constructor.
        return ServletUriComponentsBuilder.fromRequest(request).replaceQueryParam("page", targetPage).build().toUriString();
    }
}
