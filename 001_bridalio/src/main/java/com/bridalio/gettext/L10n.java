package com.bridalio.gettext;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class L10n {

    private static final Pattern SYSTEM_PLACEHOLDER = Pattern.compile("\\{(system\\.[^}]+)\\}");
    // a single apostrophe is meant literally (e.g. '{0}'), MessageFormat would take it as a quote
    private static final Pattern LONE_APOSTROPHE = Pattern.compile("(?<!')'(?!')");

    private L10n() {
    }

    /**
     * Marks a text as a message id (for message extraction); returns it unchanged.
     */
    public static String messageId(final String text) {
        return text;
    }

    public static String tr(final String messageId, final Object... args) {
        String text = replaceSystemPlaceholders(messageId);
        return new MessageFormat(LONE_APOSTROPHE.matcher(text).replaceAll("''")).format(args);
    }

    // "{system.<key>}" is the value of the system property "system.<key>" (empty by default)
    private static String replaceSystemPlaceholders(final String text) {
        Matcher matcher = SYSTEM_PLACEHOLDER.matcher(text);
        if (!matcher.find()) {
            return text;
        }
        StringBuffer result = new StringBuffer();
        do {
            matcher.appendReplacement(result, Matcher.quoteReplacement(System.getProperty(matcher.group(1), "")));
        } while (matcher.find());
        matcher.appendTail(result);
        return result.toString().replace("  ", " ").trim();
    }
}
