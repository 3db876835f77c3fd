/*
 * Turns an ExportSubject into one twelve-column CSV row. getHeader gives the column titles, and
 * transformSubjects fills an Object array with raw values in the same order. CONVERT_CSV_ROWS then
 * renders each value to text through convertInput and strips control characters. BigDecimal values
 * are scaled with the fraction digits and rounding mode read from configuration at construction.
 * The two map columns are flattened into key=value pairs joined by ";".
 */
package com.bridalio.vault.subject;

import com.google.common.base.CharMatcher;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SubjectsExportUtil {

    private static final String arrayDelimiter = ";";
    /**
     * Removes ISO control characters such as line feeds, carriage returns and tabs after
     * conversion, so one cell's text cannot split a CSV line.
     */
    private final Function<Object, String> CONVERT_CSV_ROW = input -> CharMatcher.JAVA_ISO_CONTROL.removeFrom(convertInput(input));

    /**
     * Package-visible row converter: it maps every raw value with CONVERT_CSV_ROW and keeps the
     * length and order of the input.
     */
    final Function<Object[], String[]> CONVERT_CSV_ROWS = input -> Arrays.stream(input)
            .map(CONVERT_CSV_ROW)
            .toArray(String[]::new);
    private final RoundingMode roundingMode;
    private final int fractionDigits;

    @Autowired
    SubjectsExportUtil(ApplicationConfiguration applicationConfiguration) {
        // Copied once into final fields, so configuration changes made later do not affect an
        // existing instance.
        this.roundingMode = applicationConfiguration.getRoundingMode();
        this.fractionDigits = applicationConfiguration.getFractionDigits();
    }

    String[] getHeader() {
        return new String[] {
                "Subject: GUID",
                "Subject: name",
                "Subject: lookup key",
                "Entitlement: type",
                "Entitlement: summary",
                "Prepaid account: status",
                "Prepaid account: personal balance",
                "Prepaid account: minimum balance",
                "Prepaid account: SafeQ account balance",
                "Prepaid account: debt",
                "Prepaid account: other virtual accounts",
                "Page quota: remaining quotas"
        };
    }

    Object[] transformSubjects(ExportSubject subject) {
        int i = 0;
        // The size and the order of the assignments below must stay in step with getHeader, or
        // values land under the wrong titles.
        Object[] res = new Object[12];
        res[i++] = subject.getGuid();
        res[i++] = subject.getName();
        res[i++] = subject.getLookupKey();
        res[i++] = subject.getEntitlementType();
        res[i++] = subject.getEntitlementSummary();
        res[i++] = subject.getPrepaidAccountStatus();
        res[i++] = subject.getPersonalBalance();
        res[i++] = subject.getMinimumBalance();
        res[i++] = subject.getSafeqBalance();
        res[i++] = subject.getDebt();
        // The two map columns are already Strings here; CONVERT_CSV_ROW only strips control
        // characters from them.
        res[i++] = getVirtualAccounts(subject.getNonSafeQVirtualAccounts());
        res[i++] = getRemainingQuotas(subject.getRemainingQuotas());
        return res;
    }

    /**
     * Builds the "other virtual accounts" cell in the map's iteration order, with amounts scaled
     * by convertInput. With fractionDigits 2, {print=1.5} gives "print=1.50". An empty map gives
     * "".
     */
    private String getVirtualAccounts(Map<String, BigDecimal> virtualAccounts) {
        return virtualAccounts.entrySet()
                .stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), convertInput(entry.getValue())))
                .collect(Collectors.joining(arrayDelimiter));
    }

    /**
     * Quota counts are whole numbers and are printed without scaling, for example "A4=100;A3=20".
     */
    private String getRemainingQuotas(Map<String, BigInteger> remainingQuotas) {
        return remainingQuotas.entrySet()
                .stream()
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(arrayDelimiter));
    }

    public String getName(Subject subject) {
        return SubjectsUtil.extractName(subject.getSubjectName(), subject.getQuotaSubjectName());
    }

    public String getLookupKey(Subject subject) {
        return SubjectsUtil.extractLookupKey(subject.getSubjectLookupKey(), subject.getQuotaSubjectName());
    }

    /**
     * Renders one cell value, and null becomes an empty cell. With fractionDigits 2 and HALF_UP, a
     * BigDecimal of 3.456 becomes "3.46" and 7 becomes "7.00". With UNNECESSARY, setScale throws
     * ArithmeticException when digits would have to be dropped.
     */
    private String convertInput(Object input) {
        if (input == null) {
            return "";
        } else if (input instanceof Long || input instanceof Integer || input instanceof BigInteger) {
            return input.toString();
        } else if (input instanceof BigDecimal) {
            return ((BigDecimal)input).setScale(fractionDigits, roundingMode).toString();
        }
        return input.toString();
    }

}
