/*
 * Background logger that keeps log output off the calling threads. enqueue appends LogEntry
 * objects to a synchronized list and wakes the thread; run drains them through take and hands each
 * to the engine's writeLog, while idle waits also flush the engine's file writer when due. Under
 * heavy load, enqueue turns an entry into a rate-limited overflow warning once the backlog passes
 * a level-dependent cap. On a stop request, run sets finished at the start of its next pass and
 * leaves after that pass, and take stops waiting once the queue is empty. A level-98222 entry is a
 * flush marker that take turns into null.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.jvoip.TextFormat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LogThread extends Thread {
    public final SipEngine client;
    /**
     * The wait, notify and remove steps also lock this list itself, and take waits on that same
     * monitor.
     */
    public List queue = null;
    public volatile boolean stopRequested = false;
    public volatile boolean finished = false;
    /**
     * Time of the last overflow warning; 0 means none has been sent yet.
     */
    public long lastOverflowTime = 0;

    public LogThread(SipEngine client) {
        this.client = client;
        queue = Collections.synchronizedList(new LinkedList());
    }

    @Override
    public final void run() {
        try {
            int msgprocessed = 0;

            client.registerThread("Logger");
            try{setPriority(Thread.MIN_PRIORITY);}catch (Throwable e1) {}
            try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);}catch (Throwable e1) {}

            while (!finished) {
                // Checked before taking, so after a stop one more take runs before the loop exits.
                if(stopRequested || client==null) finished = true;
                try{
                    LogEntry msg = take();
                    if (msg != null) {
                        client.writeLog(msg.level, msg.message, msg.flag);
                        // After more than 1000 entries in a row, a 1 ms sleep yields to other
                        // threads and resets the count.
                        if (++msgprocessed <= 1000) {
                            continue;
                        }
                        try {
                            Thread.sleep(0);
                            Thread.sleep(1);
                            msgprocessed = 0;
                            continue;
                        } catch (Throwable ee1) {}
                    }
                    else {
                        try {
                            msgprocessed = 0;
                            // A null result means the queue was empty or the flush marker was
                            // taken, so a due flush runs before a 10 ms pause.
                            flushIfNeeded();
                            Thread.sleep(10);
                            continue;
                        } catch (Throwable e) {}
                    }
                    msgprocessed = 0;
                } catch (Throwable e) {}

                // reached only after a failure: drop the pending entries
                if(!stopRequested) {
                    SipEngine.sleepMs(20);//biztos ami biztos
                    try {
                        if (!queue.isEmpty()) {
                            synchronized (queue) {
                                queue.clear();
                            }
                        }
                    } catch (Throwable e1) {}
                }
            }
        } catch (Throwable e) {
            SipEngine.logFatal("FATALCATCH: y4f35344r");
            return;
        }

        try {
            // Once the loop ends, stopRequested is set so enqueue and take see the stop, and
            // shutdown's flush path runs.
            stopRequested = true;
            shutdown();
        } catch (Throwable e1) {}
    }

    public final void shutdown() {
        try {
            stopRequested = true;

            // A null queue returns before any flush is attempted.
            if(queue==null) return;
            queue.notifyAll();
        }
        catch (Throwable e1) { // notifyAll outside the monitor throws, so the flush below runs
            try {
                // Hands the flush-marker level straight to writeLog, with no message.
                client.writeLog(98222,null,false);//flush
                // Flushes only when file logging is above 1, or above 0 with logLevel above 2, and
                // fileFlushed is not already set.
                if(client!=null && (client.fileLogLevel>1 || (client.fileLogLevel>0 && client.logLevel>2)) && !client.fileFlushed && client.fileLogWriter!=null) {
                    client.fileFlushed = true;
                    client.lastFileFlush = SystemClock.elapsedRealtime();
                    client.fileLogWriter.flush();
                }
            }catch (Throwable e2) {}
        }
    }

    /**
     * Entries are dropped once finished. Above 1000 queued entries, a limit factor applies: it
     * starts at 1, doubles at each logLevel threshold above 5, 7, 9, 10 and 11, then adds
     * logQueueBoost. For example, logLevel 8 with boost 0 gives a factor of 4. Then level 1 and
     * below overflow above 4000 entries, levels 2 to 4 above 3200, and levels 5 and up above 2000.
     */
    public final void enqueue(LogEntry msg) {
        if (queue == null || finished) {
            return;
        }

        if (queue.size() > 1000) {
            int lev = 1;
            if (client.logLevel > 5) {
                lev *= 2;
                if (client.logLevel > 7) {
                    lev *= 2;
                    if (client.logLevel > 9) {
                        lev *= 2;
                        if (client.logLevel > 10) {
                            lev *= 2;
                            if (client.logLevel > 11) {
                                lev *= 2;
                            }
                        }
                    }
                }
            }
            lev += SipEngine.logQueueBoost;
            if ((msg.level <= 1 && queue.size() > (lev * 1000)) ||
                    (msg.level > 1 && msg.level < 5 && queue.size() > (lev * 800)) ||
                    (msg.level >= 5 && queue.size() > (lev * 500))
            ) {
                // Within 60 s of the previous warning, an overflowing entry is dropped; otherwise
                // the entry itself is rewritten into the warning.
                if (lastOverflowTime != 0 && (SystemClock.elapsedRealtime() - lastOverflowTime) <= 60000L) //60 sec
                    return;

                lastOverflowTime = SystemClock.elapsedRealtime();
                StringBuilder sb = new StringBuilder("WARNING, log queue overflow (").append(Integer.toString(queue.size())).append("/");
                // The warning text carries the queue size, the entry's original level and the
                // limit factor.
                msg.message = TextFormat.appendLast(SipEngine.logQueueBoost, LogUtil2.appendNumber(lev, LogUtil2.appendNumber(msg.level, sb, "/"), "/"), ")");
                msg.level = 2;
            }
        }

        // Adding and notifying under the list's monitor wakes a take that is blocked in
        // queue.wait.
        synchronized (queue) {
            queue.add(msg);
            queue.notifyAll();
        }
    }

    /**
     * Returns the next entry, or null when the queue stays empty through a stop, the flush marker
     * is taken, or an error occurs.
     */
    public final LogEntry take() {
        try {
            if (queue == null) {
                return null;
            }

            synchronized (queue) {
                // The loop re-checks after every wake, so a spurious or timed-out wake goes back
                // to waiting.
                while (queue.isEmpty() && !finished) {
                    if (stopRequested || client == null || client.stopping) { //logger csak leállítás után higgadjon...
                        queue.wait(200);//poll more often on shutdown
                    } else { //amúgy csak normál várakozás
                        // While idle, each 2 s wait also serves as the periodic flush check.
                        flushIfNeeded();
                        queue.wait(2000);
                    }

                    // A stop with an empty queue ends the wait so run can exit.
                    if (stopRequested && queue.isEmpty()) {
                        break;
                    }
                }

                if (queue.isEmpty()) {
                    return null;
                }

                // Removed under the same lock as the emptiness check, so the list cannot empty in
                // between.
                LogEntry msg = (LogEntry) (queue.remove(0));
                if(msg!=null && msg.level==98222) msg = null;//flush
                return msg;
            }
        } catch (Throwable e) {
            if(!SipEngine.loggerStopped && client != null) client.logError(3, "LoggerGetData", e);
        }
        return null;
    }

    /**
     * Flushes the engine's file writer at most once per 4500 ms, only while file logging is on, no
     * stop is pending and fileFlushed is false.
     */
    public final void flushIfNeeded() {
        try{
            if(!stopRequested && client!=null && client.fileLogLevel>0 && (client.fileLogLevel>1 || client.logLevel>2) && !client.fileFlushed && client.fileLogWriter!=null) {
                // lastFileFlush 0 means no flush yet, so the first check flushes at once.
                if ((SystemClock.elapsedRealtime() - client.lastFileFlush) > 4500 || client.lastFileFlush == 0) {
                    client.fileFlushed = true;
                    client.lastFileFlush = SystemClock.elapsedRealtime();
                    client.fileLogWriter.flush();
                }
            }
        }catch (Throwable e1) {client.logError(3, "LoggerCheckFlushToDisk", e1);}
    }
}
