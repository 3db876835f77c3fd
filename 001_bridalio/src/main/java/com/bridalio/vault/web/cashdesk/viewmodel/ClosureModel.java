/*
 * Presents a closure in the closure list. The link to its detail page is built once, in the
 * constructor, from a builder taken from the supplier. Every other value is read from the entity
 * when asked.
 */
package com.bridalio.vault.web.cashdesk.viewmodel;

import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A closure in the list, with the link to its detail.
 */
public class ClosureModel {

    private final CashDeskClosure closure;
    private final String url;

    /**
     * get() is called for each closure because path() changes the builder it is called on; reusing
     * one builder would pile up segments. For example, closure id 42 appends /closure/42 to the
     * cash desk base path, which is then encoded.
     */
    public ClosureModel(final CashDeskClosure closure, final Supplier<UriComponentsBuilder> cashDeskPath) {
        this.closure = closure;
        this.url = cashDeskPath.get().path("/closure/{id}").buildAndExpand(closure.getId()).encode().toUriString();
    }

    /**
     * Gives a mapping function for Guava list transforms that builds each model's link from the
     * same path supplier.
     */
    public static Function<CashDeskClosure, ClosureModel> toClosureModel(final Supplier<UriComponentsBuilder> cashDeskPath) {
        return closure -> new ClosureModel(closure, cashDeskPath);
    }

    public Long getId() {
        return closure.getId();
    }

    public String getUrl() {
        return url;
    }

    public String getCashDeskName() {
        return closure.getCashDesk().getName();
    }

    public String getOperatorName() {
        return closure.getOperator().getName();
    }

    public DateTime getFromDate() {
        return closure.getFromDate();
    }

    public DateTime getToDate() {
        return closure.getToDate();
    }

    public BigDecimal getBalance() {
        return closure.getBalance();
    }
}
