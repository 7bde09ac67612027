/*
 * Background watchdog that checks and refreshes the engine's network connection until stopped or
 * until the engine terminates. run waits an initial delay, random if the engine asks for it,
 * forces one refresh, and then loops. Each pass calls checkNetwork when the link looks stale or
 * not ok, then sleeps through waitWhileConnected in 200 ms slices. A wakeup request ends a wait
 * early, and a stop makes the wait return false. state keeps the last checkNetwork result, and
 * needsRetry treats state 2 with traffic in the last 8 s as fine.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

public final class NetworkCheckThread extends Thread {
    public SipEngine client = null;
    public volatile boolean stopRequested = false;
    public int state = -1;

    public NetworkCheckThread(SipEngine client) {
        this.client = client;
    }

    @Override
    public final void run() {
        try {
            // Minimum gap since the last refresh before a stale link is checked again.
            long minSleepBetweenNatRefresh = 8000L;
            client.registerThread("inetcheck");
            client.markThreadStart("inetcheck1");
            long delay;

            stopRequested = false;
            // In random mode both the first wait and the per-step delay come from randomBetween;
            // otherwise the first wait is 3 s and the delay is 8 s.
            if (client.randomizeDelays) {
                delay = client.randomBetween(5000, 17000);
                waitWhileConnected(client.randomBetween(200, 10000));
            } else {
                waitWhileConnected(3000);
                delay = 8000L;
            }

            // One forced refresh, with argument true, before the loop; later refreshes pass false.
            client.refreshConnection(true);

            boolean invalidated = false;

            while (!stopRequested && !client.terminated) {
                // Checks when the last pass asked for a retry, when state is not 2, when no packet
                // arrived within 8 s and no refresh happened within minSleepBetweenNatRefresh, or
                // when isConnectionOk fails; a negative gap counts as elapsed, and nothing is
                // checked while connectionCheckEnabled is false.
                if (client.connectionCheckEnabled && (invalidated || state != 2
                        || (client.lastReceiveTime == 0 || (SystemClock.elapsedRealtime() - client.lastReceiveTime) >= 8000L || (SystemClock.elapsedRealtime() - client.lastReceiveTime) < 0)
                        && (client.lastRefreshTime == 0 || (SystemClock.elapsedRealtime() - client.lastRefreshTime) >= minSleepBetweenNatRefresh || (SystemClock.elapsedRealtime() - client.lastRefreshTime) < 0)
                        || !client.isConnectionOk())) {
                    state = client.checkNetwork(false, invalidated);
                }
                invalidated = false;

                // Up to 10 waits of delay each, leaving early on a stop, on a finished NAT test
                // when state is not 1, or on a retry.
                for (int i = 0; i < 10; i++) {
                    if (!waitWhileConnected(delay)) {
                        break;
                    }

                    // during a call wait ten times longer between checks
                    if (client.isInCall() && !waitWhileConnected((long) 10*delay)) {
                        break;
                    }

                    // A NAT test in state 1 or 2 is marked done as 3; unless state is 1, the loop
                    // re-checks at once.
                    if (client.natTestState > 0 && client.natTestState < 3) {
                        client.natTestState = 3;
                        if(state != 1) {
                            break;
                        }
                    }

                    // needsRetry is tested first, so refreshConnection(false) runs only when a
                    // retry is needed; a true result forces the next check.
                    if (needsRetry() && client.refreshConnection(false)) {
                        invalidated = true;//retry
                        break;
                    }
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Sleeps millis rounded down to 200 ms slices, so 8000 gives 40 slices and anything under 200
     * returns at once. It returns true to go on, and false on a stop, a terminated or missing
     * engine, or an interrupt.
     */
    public final boolean waitWhileConnected(long millis) {
        try {
            int k = 0;

            if (stopRequested || client == null || client.terminated) {
                return false;
            }

            long n4 = millis / 200L;
            while (k < n4) {
                Thread.sleep(200);

                if (client.wakeupRequested) {//periodikusan köteles figyelni a peripheriára
                    // Cleared here so one wakeup request cuts short only one wait.
                    client.wakeupRequested = false;
                    break;//no wait
                }

                if (stopRequested || client == null || client.terminated) {
                    return false;
                }

                k++;
            }
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * No retry is needed when state is 2 and a packet came in 0 to 8 s ago, or when checking is
     * disabled, a call is active, or the engine is registered with state 2.
     */
    public final boolean needsRetry() {
        return !((state == 2 && (client.lastReceiveTime != 0 && (SystemClock.elapsedRealtime() - client.lastReceiveTime) < 8000L) && (SystemClock.elapsedRealtime() - client.lastReceiveTime) >= 0) ||
                (!client.connectionCheckEnabled || (client.isInCall() || (client.isRegistered() && state == 2))));
    }
}
