/*
 * Holder for one queued log line: its level, text and a flag, passed unchanged by LogThread to the
 * engine's writeLog.
 */
package com.lanmelio.mizudroid.sipstack;

public final class LogEntry {
    public int level;
    public String message;
    public boolean flag;
}
