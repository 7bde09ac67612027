/*
 * Sends the packets queued for an HTTP tunnel socket from a dedicated thread. Work arrives in the
 * synchronized queue, and run waits on that list's monitor. Each round, run moves everything from
 * queue into batch under the lock, then sends each item through sendPacket after the lock is
 * released, so slow sends do not hold queue's monitor. wakeUp doubles as the shutdown signal: it
 * sets closing and notifies, and run then keeps sending until the queue is empty before it exits.
 * Delays are recorded in the owner's lastDelayTime and reported through its log.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * sock sender
 */
public final class SockSenderThread extends Thread {
    /**
     * queue is the hand-off list, and its monitor is also the wait/notify object; batch holds the
     * snapshot that run is currently sending.
     */
    public List queue = null , batch = null;
    public volatile boolean closing = false;
    /**
     * Set when run gives up after 1000 rounds while closing; wakeUp skips notifying once it is
     * set.
     */
    public boolean done = false;
    public SipEngine owner = null;
    public long sendStartTime = 0;
    /**
     * queuedTime of the packet being sent, or 0 while idle or after a reset.
     */
    public long currentItemTime = 0 ;
    public final HttpTunnelThread socket;

    public SockSenderThread(HttpTunnelThread s)
    {
        socket = s;
        owner = socket.client;
        queue = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());
    }


    /**
     * Sends to the tunnel's current remote host and port. When traceLevel is above 3, warnings are
     * not muted and the send took over 900 ms, it records lastDelayTime and logs whole seconds;
     * for example, 1500 ms is reported as 1 sec.
     */
    public final void sendPacket(int type, byte[] data, int len) {
        sendStartTime = SystemClock.elapsedRealtime();
        socket.sendBuffer(socket.getRemoteHost(),socket.getRemotePort(),data,len, type);
        if (owner.traceLevel > 3 &&  SystemClock.elapsedRealtime() - sendStartTime > 900 && !owner.sendWarningsMuted) {
            owner.lastDelayTime = SystemClock.elapsedRealtime();
            owner.log(4, "WARNING, sock sender send took " + Long.toString((SystemClock.elapsedRealtime() - sendStartTime)/1000) + " sec for " + Integer.toString(data.length) + " bytes", false);
        }
        // Restarted after the send, so afterwards sendStartTime counts from when the last send
        // finished.
        sendStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Sets closing before notifying, so a run blocked in queue.wait returns at once and exits as
     * soon as the queue is empty.
     */
    public final void wakeUp() {
        try {
            closing = true;
            if (queue!=null && !done) {
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final void run() {
        // Records how far the current round got; it is only reported in the error log.
        int stage = 1;
        // ep is the priority mode last applied (1 high, 2 normal, 3 realtime), so the owner's
        // priority setters are called only when the mode changes.
        int ep = 0;
        int closeLoops = 0;
        try {
            SipEngine.registerThread("socksender");
            setName("socksender");
            currentItemTime = 0;
        } catch (Throwable t) {
            SipEngine.logFatal("FATALCATCH: jhf5fdssd56gf");
            return;
        }

        try {
        do {
            try {
            if (done)
                break;

            if (closing) {
                // leave once the queue is drained, or after too many rounds while closing
                if (++closeLoops > 1000) {
                    done = true;
                    break;
                }
                if (queue.isEmpty())
                    break;
            }

            stage = 2;
            if (ep != 1 && owner.isHighPriority() && !owner.isRealtimePriority()) {
                ep=1;
                owner.setHighPriority("tss1");
            }
            else if (ep != 3 && owner.isRealtimePriority()) {
                ep=3;
                owner.setRealtimePriority("tss2");
            }
            else if (ep != 2 && !owner.isHighPriority() && !owner.isRealtimePriority()) {
                ep=2;
                owner.setNormalPriority("tss3");
            }

            if (done)
                break;

            long st= SystemClock.elapsedRealtime();

            synchronized (queue) {
                stage = 6;
                // Waits only when the queue is empty and the thread is not closing: 60 ms with
                // fastPolling, otherwise 2000 ms. A notifyAll from wakeUp ends the wait early.
                if (queue.isEmpty()) {
                    currentItemTime = 0;
                    if (!closing && owner!=null) {
                        if (owner.fastPolling)
                            queue.wait(60);
                        else
                            queue.wait(2000);
                    }
                }

                // Timeout or wakeup with nothing queued: exit if closing or owner is null,
                // otherwise start another round.
                if (queue.isEmpty()) {
                    if (closing || owner==null)
                        break;
                    else
                        continue;
                }

                stage = 2501;
                st = SystemClock.elapsedRealtime();
                // Moving the whole queue into batch under the lock lets the sends below run
                // without holding queue's monitor.
                batch.clear();
                batch.addAll(queue);
                stage = 2502;
                queue.clear();
            }

            // st was reset just before the copy, so this measures the copy and clear.
            if (SystemClock.elapsedRealtime() - st > 400) {
                owner.lastDelayTime = SystemClock.elapsedRealtime();
                if (owner.logLevel >= 5)
                    owner.log(5, "WARNING,delayed oop socksender synchronized list get2 " + Long.toString(SystemClock.elapsedRealtime() - st), false);
            }

            // a large, stale backlog skips the type 5 packets
            boolean drop_all=false;
            int sz=batch.size();
            for(int ix=0;ix<sz;ix++)
            {
                stage=8;
                QueuedPacket item = (QueuedPacket)batch.get(ix);
                // Null items and items of type 98222 are not sent and fall through to the warning
                // below.
                if (item!=null && item.type!=98222) {
                    stage=8002;
                    // Example: with 20 items where the third was queued 2500 ms ago, every type 5
                    // item from the third onward is skipped, while the first two have already gone
                    // out. drop_all never resets within a batch.
                    if (!drop_all && sz>15 && SystemClock.elapsedRealtime()-item.queuedTime>2000)
                    {
                        stage=8019;
                        owner.lastDelayTime = SystemClock.elapsedRealtime();
                        if (owner.logLevel >= 5)owner.log(5, "WARNING,delayed oop for socksender buff item r " + Long.toString(SystemClock.elapsedRealtime() - item.queuedTime) + " " + Integer.toString(sz)+". drop all rtp",false);
                        drop_all=true;
                    }

                    currentItemTime = item.queuedTime;
                    if (!drop_all || item.type!=5)
                        sendPacket(item.type, item.data, item.length);
                    // Zeroes length for every handled item, whether it was sent or skipped.
                    item.length = 0;
                    if (SystemClock.elapsedRealtime() - item.queuedTime > 900) {
                        stage=8011;
                        owner.lastDelayTime = SystemClock.elapsedRealtime();
                        if (owner.logLevel >= 5) owner.log(5, "WARNING,delayed oop for socksender buff item a " + Long.toString(SystemClock.elapsedRealtime() - item.queuedTime) + " " + Integer.toString(sz), false);
                    }

                } else {
                    stage=9;
                    if (owner.logLevel >= 4 && !closing)
                        owner.log(4, "WARNING, socksender buff null", false);
                }
            }

            stage=8018;
            batch.clear();

            stage = 16;
            } catch (Throwable ee) {
                // A failure anywhere in a round discards everything still in queue and batch,
                // after a 20 ms pause unless closing, and then the loop carries on.
                owner.logError(3, "tsocksenderthread " + Integer.toString(stage), ee);
                if (!closing) SipEngine.sleep(20);
                resetQueues();
                try {
                    batch.clear();
                } catch (Throwable t) {
                }
            }
        } while (true);

            // After the loop ends, marks the thread as closing and notifies queue's monitor unless
            // done is set.
            wakeUp();
        } catch (Throwable t) {
            SipEngine.logFatal("FATALCATCH: jhf5fdssd56gf");
        }
    }

    /**
     * Empties both lists and zeroes currentItemTime, clearing queue under its lock; failures are
     * logged instead of thrown.
     */
    public final void resetQueues()
    {
        try{
            currentItemTime = 0;
            if(!queue.isEmpty())
            {
                owner.log(5, "EVENT, socksender reset a",false);
                synchronized(queue){
                    queue.clear();
                }
            }
            if(!batch.isEmpty())
            {
                owner.log(5, "EVENT, socksender reset b",false);
                batch.clear();
            }
            currentItemTime = 0;
        } catch (Throwable t) {
            owner.logError(3, "SockSenderReset", t);
        }
    }


}
