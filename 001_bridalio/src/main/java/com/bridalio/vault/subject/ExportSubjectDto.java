/*
 * Holds one flat row of subject, prepaid account and quota columns, filled through setters.
 * ExportSubject reads identity fields from the first row of a list, and account and quota columns
 * from every row. Only the reserved quota getter transforms its value: it hands out an integer for
 * a decimal field. toString prints every field for logging.
 */
package com.bridalio.vault.subject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ExportSubjectDto {

  private String guid;
  private String quotaSubjectName;
  private String prepaidAccountName;
  private String prepaidAccountLookupKey;
  private String prepaidAccountStatus;
  private String entitlementType;
  private String entitlementSummary;
  /**
   * Holds the personal balance on PERSONAL rows and the balance of the named virtual account on
   * VIRTUAL rows.
   */
  private BigDecimal accountBalance;
  /**
   * Read only on VIRTUAL rows, where "safeq" is split out from the other virtual accounts.
   */
  private String virtualAccountName;
  private BigDecimal prepaidAccountMinimumBalance;
  /**
   * Compared as a string with the names of MoneyAccountType.PERSONAL and VIRTUAL. Rows where it is
   * null are skipped by every account lookup in ExportSubject.
   */
  private String prepaidAccountType;
  private BigDecimal prepaidAccountDebt;
  private BigInteger quotaConsumption;
  private BigInteger quotaIncrease;
  /**
   * Stored as a decimal while the other quota amounts are integers, so the getter and setter types
   * differ.
   */
  private BigDecimal quotaReserved;
  private BigInteger quotaValue;
  /**
   * A blank value means ExportSubject treats the row as carrying no quota.
   */
  private String quotaName;

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getQuotaSubjectName() {
    return quotaSubjectName;
  }

  public void setQuotaSubjectName(String quotaSubjectName) {
    this.quotaSubjectName = quotaSubjectName;
  }

  public String getPrepaidAccountName() {
    return prepaidAccountName;
  }

  public void setPrepaidAccountName(String prepaidAccountName) {
    this.prepaidAccountName = prepaidAccountName;
  }

  public String getPrepaidAccountLookupKey() {
    return prepaidAccountLookupKey;
  }

  public void setPrepaidAccountLookupKey(String prepaidAccountLookupKey) {
    this.prepaidAccountLookupKey = prepaidAccountLookupKey;
  }

  public String getPrepaidAccountStatus() {
    return prepaidAccountStatus;
  }

  public void setPrepaidAccountStatus(String prepaidAccountStatus) {
    this.prepaidAccountStatus = prepaidAccountStatus;
  }

  public String getEntitlementType() {
    return entitlementType;
  }

  public void setEntitlementType(String entitlementType) {
    this.entitlementType = entitlementType;
  }

  public String getEntitlementSummary() {
    return entitlementSummary;
  }

  public void setEntitlementSummary(String entitlementSummary) {
    this.entitlementSummary = entitlementSummary;
  }

  public BigDecimal getAccountBalance() {
    return accountBalance;
  }

  public void setAccountBalance(BigDecimal accountBalance) {
    this.accountBalance = accountBalance;
  }

  public String getVirtualAccountName() {
    return virtualAccountName;
  }

  public void setVirtualAccountName(String virtualAccountName) {
    this.virtualAccountName = virtualAccountName;
  }

  public BigDecimal getPrepaidAccountMinimumBalance() {
    return prepaidAccountMinimumBalance;
  }

  public void setPrepaidAccountMinimumBalance(BigDecimal prepaidAccountMinimumBalance) {
    this.prepaidAccountMinimumBalance = prepaidAccountMinimumBalance;
  }

  public String getPrepaidAccountType() {
    return prepaidAccountType;
  }

  public void setPrepaidAccountType(String prepaidAccountType) {
    this.prepaidAccountType = prepaidAccountType;
  }

  public BigDecimal getPrepaidAccountDebt() {
    return prepaidAccountDebt;
  }

  public void setPrepaidAccountDebt(BigDecimal prepaidAccountDebt) {
    this.prepaidAccountDebt = prepaidAccountDebt;
  }

  public BigInteger getQuotaConsumption() {
    return quotaConsumption;
  }

  public void setQuotaConsumption(BigInteger quotaConsumption) {
    this.quotaConsumption = quotaConsumption;
  }

  public BigInteger getQuotaIncrease() {
    return quotaIncrease;
  }

  public void setQuotaIncrease(BigInteger quotaIncrease) {
    this.quotaIncrease = quotaIncrease;
  }

  /**
   * BigDecimal.toBigInteger drops the fraction toward zero, so 7.8 gives 7 and -1.5 gives -1. A
   * null field gives zero, so this getter never returns null.
   */
  public BigInteger getQuotaReserved() {
    return Optional.ofNullable(quotaReserved).map(BigDecimal::toBigInteger).orElse(BigInteger.ZERO);
  }

  public void setQuotaReserved(BigDecimal quotaReserved) {
    this.quotaReserved = quotaReserved;
  }

  public BigInteger getQuotaValue() {
    return quotaValue;
  }

  public void setQuotaValue(BigInteger quotaValue) {
    this.quotaValue = quotaValue;
  }

  public String getQuotaName() {
    return quotaName;
  }

  public void setQuotaName(String quotaName) {
    this.quotaName = quotaName;
  }

  @Override
  public String toString() {
    // Prints the raw quotaReserved field, which may be fractional or null, not the truncated
    // getter value.
    return new ToStringBuilder(this)
        .append("guid", guid)
        .append("quotaSubjectName", quotaSubjectName)
        .append("prepaidAccountName", prepaidAccountName)
        .append("prepaidAccountLookupKey", prepaidAccountLookupKey)
        .append("prepaidAccountStatus", prepaidAccountStatus)
        .append("entitlementType", entitlementType)
        .append("entitlementSummary", entitlementSummary)
        .append("accountBalance", accountBalance)
        .append("virtualAccountName", virtualAccountName)
        .append("prepaidAccountMinimumBalance", prepaidAccountMinimumBalance)
        .append("prepaidAccountType", prepaidAccountType)
        .append("prepaidAccountDebt", prepaidAccountDebt)
        .append("quotaConsumption", quotaConsumption)
        .append("quotaIncrease", quotaIncrease)
        .append("quotaReserved", quotaReserved)
        .append("quotaValue", quotaValue)
        .append("quotaName", quotaName)
        .toString();
  }
}
