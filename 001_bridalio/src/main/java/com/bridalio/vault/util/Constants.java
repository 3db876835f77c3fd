/*
 * Shared constants. QUOTA_SUBJECT_NAME_PATTERN is what SubjectsUtil uses to split "name (key)"
 * strings.
 */
package com.bridalio.vault.util;

import java.util.regex.Pattern;

public class Constants {
    public static final String SAFEQ_ACCOUNT_NAME = "safeq";
    public static final Pattern QUOTA_SUBJECT_NAME_PATTERN = Pattern.compile("(.*) \\((.*)\\)");
    /**
     * Used with matches(), it accepts only non-empty runs of ASCII letters, digits and
     * underscores.
     */
    public static final Pattern SAFE_FOR_SQL_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");
    public static final int SQL_QUERY_IN_CLAUSE_COUNT = 2000;

    public static final char DEFAULT_DELIMITER = ',';
    public static final char DEFAULT_QUOTE_CHARACTER = '"';

    public static final String WILD_CARD_GROUP_ID = "*";
}
