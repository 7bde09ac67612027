package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Text clean-up of reader fields.
 */
public final class StringUtils {
    /** Drops every character outside printable ASCII. */
    public static String replaceNonASCIICharacters(String text) {
        return text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
