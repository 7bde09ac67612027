package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

/**
 * Holds off the recorder's echo suppression for a short time after it switches: pending is the time
 * of the last reset until delay milliseconds have passed, then 0.
 */
public class VadRecorder
{
    public final SipEngine engine;
    public final long delay;
    public final String name;
    public volatile long pending;

    public VadRecorder(SipEngine engine, long delay, String name)
    {
        this.engine = engine;
        this.delay = delay;
        this.name = name;
    }

    public synchronized void reset()
    {
        long at = pending = SystemClock.elapsedRealtime();
        new Thread(() -> {
            SipEngine.sleepMs(delay);
            synchronized (VadRecorder.this)
            {
                if (pending == at)
                    pending = 0;
            }
        }, name).start();
    }
}
