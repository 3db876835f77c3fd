package com.bridalio.quota.web.admin.quotasubject;

import java.math.BigInteger;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Form of the quota increase: the amount to add to the remaining quota.
 */
public class IncrementModel {

    @NotNull
    @Min(1)
    private BigInteger increment;

    public BigInteger getIncrement() {
        return increment;
    }

    public void setIncrement(BigInteger increment) {
        this.increment = increment;
    }
}
