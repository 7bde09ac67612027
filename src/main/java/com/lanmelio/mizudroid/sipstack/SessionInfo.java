/*
 * Record of one session: its handle, port, media callback, party names and remote address. Handle
 * and port stay -1 until set, and createdAt comes from the monotonic elapsedRealtime clock at
 * construction.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

public final class SessionInfo {
    public int handle = -1;
    public int port = -1;
    public boolean enabled = true;
    public MediaStream callback = null;
    public String callerName = "";
    public String callerId = "";
    public String calleeName = "";
    public String remoteAddress = "";
    public long createdAt = 0;

    public SessionInfo() {
        createdAt = SystemClock.elapsedRealtime();
    }
}
