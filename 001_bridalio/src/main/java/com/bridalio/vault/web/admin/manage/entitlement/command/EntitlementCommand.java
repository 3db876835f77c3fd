/*
 * Collects the fields of the entitlement form: summary, target type, type, mapping values, quotas,
 * balances and periodic recharges. They are exposed through plain getters and setters with no
 * checks.
 */
package com.bridalio.vault.web.admin.manage.entitlement.command;

import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;

import java.math.BigDecimal;
import java.util.List;

/**
 * The entitlement form: the group and user mapping values are comma-separated lists (group IDs, usernames).
 */
public class EntitlementCommand {

    private String summary;
    private EntitlementTargetType targetType;
    /**
     * Held as one unsplit String; whatever consumes the command must split it into the separate
     * group IDs.
     */
    private String groupMappingValues;
    private String userMappingValues;
    private EntitlementType type;
    /**
     * Starts as null rather than an empty list, as does every other field here, so readers must
     * check for null before iterating.
     */
    private List<String> quotas;
    /**
     * Both balances are BigDecimal and stay null until they are set; no default amount is applied
     * here.
     */
    private BigDecimal initialBalance;
    private BigDecimal minimumBalance;
    private List<Long> periodicRecharges;

    public String getSummary() {
        return summary;
    }

    public void setSummary(final String summary) {
        this.summary = summary;
    }

    public EntitlementTargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(final EntitlementTargetType targetType) {
        this.targetType = targetType;
    }

    public String getGroupMappingValues() {
        return groupMappingValues;
    }

    public void setGroupMappingValues(final String groupMappingValues) {
        this.groupMappingValues = groupMappingValues;
    }

    public String getUserMappingValues() {
        return userMappingValues;
    }

    public void setUserMappingValues(final String userMappingValues) {
        this.userMappingValues = userMappingValues;
    }

    public EntitlementType getType() {
        return type;
    }

    public void setType(final EntitlementType type) {
        this.type = type;
    }

    public List<String> getQuotas() {
        return quotas;
    }

    public void setQuotas(final List<String> quotas) {
        this.quotas = quotas;
    }

    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public void setInitialBalance(final BigDecimal initialBalance) {
        this.initialBalance = initialBalance;
    }

    public BigDecimal getMinimumBalance() {
        return minimumBalance;
    }

    public void setMinimumBalance(final BigDecimal minimumBalance) {
        this.minimumBalance = minimumBalance;
    }

    public List<Long> getPeriodicRecharges() {
        return periodicRecharges;
    }

    public void setPeriodicRecharges(final List<Long> periodicRecharges) {
        this.periodicRecharges = periodicRecharges;
    }
}
