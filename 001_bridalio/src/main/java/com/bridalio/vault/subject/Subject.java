/*
 * Read model of a subject that carries names, lookup key, customer and quota-subject states,
 * entitlement details and money totals. The state and entitlement setters take strings and turn
 * them into enums by exact constant name, so an unknown name throws IllegalArgumentException. They
 * treat missing input differently: the state setters ignore null and keep the previous value,
 * while the entitlement setters clear the field on blank input.
 */
package com.bridalio.vault.subject;

import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class Subject {

  private String subjectGuid;
  private String subjectName;
  private String quotaSubjectName;
  private String name;
  private String subjectLookupKey;
  /**
   * The customer and quota subject each have their own SubjectState, set independently.
   */
  private SubjectState customerState;
  private SubjectState quotaSubjectState;
  private String entitlementGuid;
  private EntitlementType entitlementType;
  private EntitlementTargetType entitlementTargetType;
  private String entitlementSummary;
  private BigDecimal personalBalance;
  private BigDecimal minimumBalance;
  private BigDecimal totalDebt;

  public String getSubjectGuid() {
    return subjectGuid;
  }

  public void setSubjectGuid(String subjectGuid) {
    this.subjectGuid = subjectGuid;
  }

  public String getSubjectName() {
    return subjectName;
  }

  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSubjectLookupKey() {
    return subjectLookupKey;
  }

  public void setSubjectLookupKey(String subjectLookupKey) {
    this.subjectLookupKey = subjectLookupKey;
  }

  public SubjectState getCustomerState() {
    return customerState;
  }

  /**
   * Null leaves the current state unchanged rather than clearing it. An empty or unknown string
   * reaches valueOf and throws.
   */
  public void setCustomerState(String customerState) {
    if (customerState == null) {
      return;
    }
    this.customerState = SubjectState.valueOf(customerState);
  }

  public SubjectState getQuotaSubjectState() {
    return quotaSubjectState;
  }

  /**
   * Same rule as the customer state: null keeps the old value, anything else must be an exact
   * SubjectState name.
   */
  public void setQuotaSubjectState(String quotaSubjectState) {
    if (quotaSubjectState == null) {
      return;
    }
    this.quotaSubjectState = SubjectState.valueOf(quotaSubjectState);
  }

  public String getEntitlementGuid() {
    return entitlementGuid;
  }

  public void setEntitlementGuid(String entitlementGuid) {
    this.entitlementGuid = entitlementGuid;
  }

  public EntitlementType getEntitlementType() {
    return entitlementType;
  }

  /**
   * A null, empty or whitespace-only value such as " " resets the type to null. Any other value
   * must exactly match an EntitlementType constant.
   */
  public void setEntitlementType(String entitlementType) {
    if (StringUtils.isNotBlank(entitlementType)) {
      this.entitlementType = EntitlementType.valueOf(entitlementType);
    } else {
      this.entitlementType = null;
    }
  }

  public EntitlementTargetType getEntitlementTargetType() {
    return entitlementTargetType;
  }

  /**
   * Blank input clears the target type. Otherwise the value must be an exact EntitlementTargetType
   * name, or valueOf throws.
   */
  public void setEntitlementTargetType(String entitlementTargetType) {
    if (StringUtils.isNotBlank(entitlementTargetType)) {
      this.entitlementTargetType = EntitlementTargetType.valueOf(entitlementTargetType);
    } else {
      this.entitlementTargetType = null;
    }
  }

  public String getEntitlementSummary() {
    return entitlementSummary;
  }

  public void setEntitlementSummary(String entitlementSummary) {
    this.entitlementSummary = entitlementSummary;
  }

  public BigDecimal getPersonalBalance() {
    return personalBalance;
  }

  public void setPersonalBalance(BigDecimal personalBalance) {
    this.personalBalance = personalBalance;
  }

  public String getQuotaSubjectName() {
    return quotaSubjectName;
  }

  public void setQuotaSubjectName(String quotaSubjectName) {
    this.quotaSubjectName = quotaSubjectName;
  }

  public BigDecimal getMinimumBalance() {
    return minimumBalance;
  }

  public void setMinimumBalance(BigDecimal minimumBalance) {
    this.minimumBalance = minimumBalance;
  }

  public BigDecimal getTotalDebt() {
    return totalDebt;
  }

  public void setTotalDebt(BigDecimal totalDebt) {
    this.totalDebt = totalDebt;
  }
}
