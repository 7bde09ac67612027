package com.lanmelio.jvoip;

/**
 * Finishes a log text built in a StringBuilder: the last number, then the closing text.
 */
public final class TextFormat
{
    public static String appendLast(int number, StringBuilder text, String last)
    {
        return text.append(number).append(last).toString();
    }
}
