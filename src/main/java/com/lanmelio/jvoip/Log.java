package com.lanmelio.jvoip;

import com.lanmelio.mizudroid.sipstack.SipEngine;

/** The stack's error report: a message, the value it ends with, and the exception, to the engine's log. */
public final class Log
{
    public static void error(int value, StringBuilder message, SipEngine engine, int level, Throwable e)
    {
        engine.logException(level, message.append(value).toString(), e);
    }
}
