package com.lanmelio.jvoip;

/**
 * Joins a log text and its suffix.
 */
public final class TextUtil
{
    public static String append(String text, String suffix)
    {
        return text + suffix;
    }
}
