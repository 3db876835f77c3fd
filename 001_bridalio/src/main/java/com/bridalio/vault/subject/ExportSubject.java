/*
 * Collapses a list of flat rows for one subject into a single export record. Identity fields,
 * entitlement, status and debt come from the first row only. Personal and minimum balance come
 * from the first PERSONAL row, and the "safeq" balance from the first VIRTUAL row with that name.
 * Every other virtual account is keyed by its name, and each named quota gets a remaining amount
 * computed from the first row of its group. The static helpers share no state and only read the
 * list.
 */
package com.bridalio.vault.subject;

import com.google.common.collect.Sets;
import com.bridalio.vault.domain.MoneyAccountType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExportSubject {

  private String guid;
  private String name;
  private String lookupKey;
  private String entitlementType;
  private String entitlementSummary;
  private String prepaidAccountStatus;
  private BigDecimal personalBalance;
  private BigDecimal minimumBalance;
  private BigDecimal safeqBalance;
  /**
   * Maps virtual account name to balance, leaving out the "safeq" account, which is held in
   * safeqBalance.
   */
  private Map<String, BigDecimal> virtualAccounts;
  private BigDecimal debt;
  /**
   * Maps quota name to value plus increase minus consumption minus reserved, which can be
   * negative.
   */
  private Map<String, BigInteger> remainingQuotas;

  /**
   * Rows after the first contribute only balances, virtual accounts and quotas, so their identity
   * columns are never checked against the first row.
   */
  public static ExportSubject mergeDbDataForExport(List<ExportSubjectDto> subjects) {
    // An empty list gives an instance with every field null, including both maps, rather than
    // zeros or empty maps.
    if (subjects.isEmpty()) {
      return new ExportSubject();
    }
    ExportSubject export = new ExportSubject();

    ExportSubjectDto first = subjects.get(0);
    export.setGuid(first.getGuid());
    export.setName(SubjectsUtil.extractName(first.getPrepaidAccountName(), first.getQuotaSubjectName()));
    export.setLookupKey(SubjectsUtil.extractLookupKey(first.getPrepaidAccountLookupKey(), first.getQuotaSubjectName()));
    export.setEntitlementType(first.getEntitlementType());
    export.setEntitlementSummary(first.getEntitlementSummary());
    export.setPrepaidAccountStatus(first.getPrepaidAccountStatus());
    // A null debt becomes zero, so a non-empty merge always exports a numeric debt.
    export.setDebt(Optional.ofNullable(first.getPrepaidAccountDebt()).orElse(BigDecimal.ZERO));

    // The null check must come before equals, or a row with no account type would throw. List
    // order decides: the earliest PERSONAL row wins, and with none the balance is zero.
    export.setPersonalBalance(subjects.stream()
        .filter(subject -> subject.getPrepaidAccountType() != null)
        .filter(subject -> subject.getPrepaidAccountType().equals(MoneyAccountType.PERSONAL.name()))
        .map(ExportSubjectDto::getAccountBalance)
        .findFirst()
        .orElse(BigDecimal.ZERO));
    // Uses the same PERSONAL filter as the balance above, so both values come from the same row.
    // For example, rows [VIRTUAL, PERSONAL balance 10 minimum -5] give personal 10 and minimum -5.
    export.setMinimumBalance(subjects.stream()
        .filter(subject -> subject.getPrepaidAccountType() != null)
        .filter(subject -> subject.getPrepaidAccountType().equals(MoneyAccountType.PERSONAL.name()))
        .map(ExportSubjectDto::getPrepaidAccountMinimumBalance)
        .findFirst()
        .orElse(BigDecimal.ZERO));
    export.setSafeqBalance(findSafeQBalance(subjects));
    export.setVirtualAccounts(getNonSafeQVirtualAccounts(subjects));
    export.setRemainingQuotas(getRemainingQuotas(subjects));
    return export;
  }

  public String getGuid() {
    return guid;
  }

  public void setGuid(String guid) {
    this.guid = guid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLookupKey() {
    return lookupKey;
  }

  public void setLookupKey(String lookupKey) {
    this.lookupKey = lookupKey;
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

  public String getPrepaidAccountStatus() {
    return prepaidAccountStatus;
  }

  public void setPrepaidAccountStatus(String prepaidAccountStatus) {
    this.prepaidAccountStatus = prepaidAccountStatus;
  }

  public BigDecimal getPersonalBalance() {
    return personalBalance;
  }

  public void setPersonalBalance(BigDecimal personalBalance) {
    this.personalBalance = personalBalance;
  }

  public BigDecimal getMinimumBalance() {
    return minimumBalance;
  }

  public void setMinimumBalance(BigDecimal minimumBalance) {
    this.minimumBalance = minimumBalance;
  }

  public BigDecimal getSafeqBalance() {
    return safeqBalance;
  }

  public void setSafeqBalance(BigDecimal safeqBalance) {
    this.safeqBalance = safeqBalance;
  }

  public Map<String, BigDecimal> getNonSafeQVirtualAccounts() {
    return virtualAccounts;
  }

  public void setVirtualAccounts(Map<String, BigDecimal> virtualAccounts) {
    this.virtualAccounts = virtualAccounts;
  }

  public BigDecimal getDebt() {
    return debt;
  }

  public void setDebt(BigDecimal debt) {
    this.debt = debt;
  }

  public Map<String, BigInteger> getRemainingQuotas() {
    return remainingQuotas;
  }

  public void setRemainingQuotas(Map<String, BigInteger> remainingQuotas) {
    this.remainingQuotas = remainingQuotas;
  }

  /**
   * The name match is exact and case-sensitive. Every VIRTUAL row must carry a non-null virtual
   * account name, because equals is called on it. If there is no such row, the result is zero.
   */
  private static BigDecimal findSafeQBalance(List<ExportSubjectDto> subjects) {
    return subjects.stream()
        .filter(subject -> subject.getPrepaidAccountType() != null)
        .filter(subject -> subject.getPrepaidAccountType().equals(MoneyAccountType.VIRTUAL.name()))
        .filter(subject -> subject.getVirtualAccountName().equals("safeq"))
        .map(ExportSubjectDto::getAccountBalance)
        .findFirst()
        .orElse(BigDecimal.ZERO);
  }

  /**
   * Gives an empty map, not null, when there are no other virtual rows. For example, rows print=5
   * then print=7 give {print=5}.
   */
  private static Map<String, BigDecimal> getNonSafeQVirtualAccounts(List<ExportSubjectDto> subjects) {
    // keeps only the first row per account name so toMap sees no duplicate keys
    Set<String> distinct = Sets.newConcurrentHashSet();
    return subjects.stream()
        .filter(subject -> subject.getPrepaidAccountType() != null)
        .filter(subject -> subject.getPrepaidAccountType().equals(MoneyAccountType.VIRTUAL.name()))
        .filter(subject -> !subject.getVirtualAccountName().equals("safeq"))
        .filter(subject -> distinct.add(subject.getVirtualAccountName()))
        .collect(Collectors.toMap(ExportSubjectDto::getVirtualAccountName, ExportSubjectDto::getAccountBalance));
  }

  /**
   * Only rows with a non-blank quota name are grouped, and only the first row of each group is
   * read. For example, value 100, increase 20, consumption 30 and reserved 5 give 85. A missing
   * part counts as zero.
   */
  private static Map<String, BigInteger> getRemainingQuotas(List<ExportSubjectDto> subjects) {
    Map<String, BigInteger> remainingQuotas = new HashMap<>();
    Map<String, List<ExportSubjectDto>> quotas = subjects.stream()
        .filter(subject -> StringUtils.isNotBlank(subject.getQuotaName()))
        .collect(Collectors.groupingBy(ExportSubjectDto::getQuotaName));
    for (Map.Entry<String, List<ExportSubjectDto>> entry : quotas.entrySet()) {
      List<ExportSubjectDto> quotaSubjects = entry.getValue();
      BigInteger remaining;
      if (quotaSubjects.isEmpty()) {
        remaining = BigInteger.ZERO;
      } else {
        ExportSubjectDto first = quotaSubjects.get(0);
        BigInteger quota = Optional.ofNullable(first.getQuotaValue()).orElse(BigInteger.ZERO);
        BigInteger increase = Optional.ofNullable(first.getQuotaIncrease()).orElse(BigInteger.ZERO);
        BigInteger consumption = Optional.ofNullable(first.getQuotaConsumption()).orElse(BigInteger.ZERO);
        // Reserved arrives already truncated to an integer by the row getter, so 2.9 reserved
        // subtracts 2.
        BigInteger reservedSum = Optional.ofNullable(first.getQuotaReserved()).orElse(BigInteger.ZERO);
        remaining = quota.add(increase).subtract(consumption).subtract(reservedSum);
      }
      remainingQuotas.put(entry.getKey(), remaining);
    }

    return remainingQuotas;
  }
}
