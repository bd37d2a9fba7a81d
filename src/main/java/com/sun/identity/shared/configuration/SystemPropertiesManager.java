package com.sun.identity.shared.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads settings from the JVM's system properties.
 */
public final class SystemPropertiesManager {

    /** The property's value, or null where it is unset. */
    public static String get(String key) {
        return System.getProperty(key);
    }

    /** The property's value as a number, the default where it is unset or not a number. */
    public static int getAsInt(String key, int defaultValue) {
        // Integer.getInteger parses with Integer.decode, so "0x10" gives 16 and "010" gives 8,
        // while "1_000" or " 5" give the default.
        return Integer.getInteger(key, defaultValue);
    }

    /** The trimmed, non-empty items of the property's value, an empty list where it is unset. */
    public static List<String> getAsList(String key, String delimiter) {
        List<String> items = new ArrayList<>();
        String value = get(key);
        if (value != null) {
            // Pattern.quote makes the delimiter literal, so "|" or "." split as written; " TLSv1.2
            // , ,TLSv1.3" with "," gives [TLSv1.2, TLSv1.3].
            for (String item : value.split(Pattern.quote(delimiter))) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
