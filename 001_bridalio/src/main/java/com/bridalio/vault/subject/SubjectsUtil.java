/*
 * Picks a subject's display name or lookup key: it returns the given value when it is not blank,
 * and otherwise parses the combined quota subject name "name (key)".
 */
package com.bridalio.vault.subject;

import com.bridalio.vault.util.Constants;

import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class SubjectsUtil {

    private static final int EXTRACT_NAME = 1;
    private static final int EXTRACT_LOOKUP_KEY = 2;

    private SubjectsUtil() {

    }

    public static String extractName(String name, String concatenatedNameAndLookupKey) {
        return extractText(name, concatenatedNameAndLookupKey, EXTRACT_NAME);
    }

    public static String extractLookupKey(String lookupKey, String concatenatedNameAndLookupKey) {
        return extractText(lookupKey, concatenatedNameAndLookupKey, EXTRACT_LOOKUP_KEY);
    }

    /**
     * Group 1 is the name and group 2 the key, so "Lab printer (lp1)" yields "Lab printer" or
     * "lp1". The first group is greedy, so "a (b) (c)" gives "a (b)" and "c". It returns "" when
     * both inputs are blank or nothing matches.
     */
    private static String extractText(String primText, String altText, int group) {
        if (StringUtils.isNotBlank(primText)) {
            return primText;

        } else if (StringUtils.isNotBlank(altText)) {
            Matcher matcher = Constants.QUOTA_SUBJECT_NAME_PATTERN.matcher(altText);
            if (matcher.find()) {
                return matcher.group(group);

            }
        }
        return "";
    }

}
