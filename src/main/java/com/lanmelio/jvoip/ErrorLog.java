package com.lanmelio.jvoip;

import com.lanmelio.mizudroid.sipstack.SipEngine;

/**
 * Logs a caught exception with the text built so far and the step that was reached.
 */
public final class ErrorLog
{
    public static void report(int step, StringBuilder text, SipEngine engine, int level, Throwable e)
    {
        engine.logException(level, TextFormat.appendLast(step, text.append(" ("), ")"), e);
    }
}
