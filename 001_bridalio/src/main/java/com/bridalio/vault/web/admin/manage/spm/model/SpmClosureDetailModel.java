/*
 * Read-only view of one closure. It adds the spm's id, name and serial number to the closure
 * fields that SpmClosureModel also shows. Every getter apart from the closure's own fields reads
 * through getSpm or getMaintainer, so both must be set.
 */
package com.bridalio.vault.web.admin.manage.spm.model;

import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.domain.spm.UserType;

import java.math.BigDecimal;

import org.joda.time.DateTime;

public class SpmClosureDetailModel {

    private final SpmClosure delegate;

    public SpmClosureDetailModel(final SpmClosure delegate) {
        this.delegate = delegate;
    }

    public Long getId() {
        return delegate.getId();
    }

    public Long getSpmId() {
        return delegate.getSpm().getId();
    }

    public String getSpmName() {
        return delegate.getSpm().getName();
    }

    public String getSpmSerialNumber() {
        return delegate.getSpm().getSerialNumber();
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
