/*
 * Holds the criteria for filtering subject lists: names, an entitlement guid and type, a status,
 * an operator, a balance, a debt flag and the kind of subject. NAME is passed to BaseFilter as its
 * sort column. Besides the plain accessors, it offers a comma-joined form of the name list.
 */
package com.bridalio.vault.web.admin.manage.subject.filter;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static java.util.stream.Collectors.joining;

public class SubjectsFilter extends BaseFilter<SubjectsFilter.SortColumn> {
    private List<String> nameOrNames;
    private String entitlementGuid;
    /**
     * Starts as the empty string, while every other field starts as null.
     */
    private String preselectedEntitlement = "";
    private EntitlementType entitlementType;
    private String status;
    private Operator operator;
    private BigDecimal balance;
    /**
     * This is a Boolean rather than a boolean, so besides true and false it can be null, which is
     * distinct from false.
     */
    private Boolean debt;
    private EntitlementTargetType subjectsType;

    protected SubjectsFilter() {
        super(SortColumn.NAME);
    }

    public List<String> getNameOrNames() {
        return nameOrNames;
    }

    /**
     * Returns "" for a null list. Otherwise it drops null, empty and whitespace-only entries
     * before joining the rest with commas. For example, ["a", " ", null, "b"] gives "a,b", and an
     * all-blank list gives "".
     */
    public String getNameOrNamesJoined() {
        if (nameOrNames == null) {
            return "";
        }

        return nameOrNames.stream().filter(StringUtils::isNotBlank).collect(joining(","));
    }

    public void setNameOrNames(List<String> nameOrNames) {
        this.nameOrNames = nameOrNames;
    }

    public String getEntitlementGuid() {
        return entitlementGuid;
    }

    public void setEntitlementGuid(final String entitlementGuid) {
        this.entitlementGuid = entitlementGuid;
    }

    public EntitlementType getEntitlementType() {
        return entitlementType;
    }

    public void setEntitlementType(final EntitlementType entitlementType) {
        this.entitlementType = entitlementType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getPreselectedEntitlement() {
        return preselectedEntitlement;
    }

    public void setPreselectedEntitlement(final String preselectedEntitlement) {
        this.preselectedEntitlement = preselectedEntitlement;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(final Operator operator) {
        this.operator = operator;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(final BigDecimal balance) {
        this.balance = balance;
    }

    public Boolean getDebt() { return debt; }

    public EntitlementTargetType getSubjectsType() {
        return subjectsType;
    }

    public void setSubjectsType(final EntitlementTargetType subjectsType) {
        this.subjectsType = subjectsType;
    }

    public void setDebt(final Boolean debt) {
        this.debt = debt;
    }

    /**
     * This enum has the same simple name as the interface it implements, so the interface has to
     * be written with its full package name here.
     */
    public enum SortColumn implements com.bridalio.appinfrastructure.db.filtering.SortColumn {
        NAME("name");

        private String[] columns;

        SortColumn(final String... columns) {
            this.columns = columns;
        }

        @Override
        public String[] getColumnNames() {
            return columns;
        }
    }
}
