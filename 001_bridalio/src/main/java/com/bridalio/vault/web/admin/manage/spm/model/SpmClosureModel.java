/*
 * Read-only view of a closure: its period and amount, plus the maintainer's name and user type.
 * The last two are read through getMaintainer, which must not be null.
 */
package com.bridalio.vault.web.admin.manage.spm.model;

import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.UserType;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class SpmClosureModel {

    private final SpmClosure delegate;

    public SpmClosureModel(final SpmClosure delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public DateTime getFromDate() {
        return delegate.getFromDate();
    }

    public DateTime getToDate() {
        return delegate.getToDate();
    }

    public BigDecimal getAmount() {
        return delegate.getAmount();
    }

    public String getMaintainerName() {
        return delegate.getMaintainer().getName();
    }

    public UserType getMaintainerType() {
        return delegate.getMaintainer().getUserType();
    }
}
