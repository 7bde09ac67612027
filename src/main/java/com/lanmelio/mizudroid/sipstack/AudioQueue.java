/*
 * Buffers audio packets between producing threads and the queue's own consumer thread, then hands
 * each packet to one audio stage chosen by queueType. That stage is decoding or writing on an
 * AudioOutput, or preprocessing, encoding or sending on an AudioRecorderThread. Producers call
 * add, which appends to the queueNumber inbox under its monitor and notifies. The run loop calls
 * getData, which moves a multi-packet inbox into queuePending and reads it forward with
 * queueReadIndex, and then calls process. Resets and drops requested through scheduleReset and
 * scheduleDropp only raise volatile flags, and getData carries them out on the queue thread, after
 * checkQueueMaxSize has trimmed the backlog against the engine's maxQueueSize.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Its run loop keeps fetching and processing packets until eof is set by shutdown.
 */
public final class AudioQueue extends Thread
{
    /**
     * Inbox appended by add; its monitor guards it and is also the wait/notify object that wakes
     * getData.
     */
    public ArrayList queueNumber;
    /**
     * Batch moved out of the inbox by getData when more than one packet was waiting; entries below
     * queueReadIndex are already delivered or dropped.
     */
    public ArrayList queuePending;
    /**
     * Set by scheduleReset from any thread; getData performs the actual reset on the queue thread.
     */
    public volatile boolean queueReset;
    /**
     * Set by scheduleDropp; getData performs the drop on a later call, and getEffectiveSize
     * already counts the queue as roughly halved.
     */
    public volatile boolean queueDroppPending;
    /**
     * Smallest positive keep count requested since the last drop, or -1 for none; dropp uses it
     * and clears it.
     */
    public volatile int queueDroppKeep;
    /**
     * Next unread position in queuePending; getData sets it to 1 for each new batch, dropp
     * advances it to discard without copying, and reset returns it to 0.
     */
    public int queueReadIndex;
    /**
     * Stage selector 0 to 4 as named by typeName. It picks the process branch, the slot in
     * core.queueProcessTimes and the play or record side in shouldProcess.
     */
    public int queueType;
    /**
     * Time of the last overflow warning from add, limiting that warning to one per 2000 ms.
     */
    public long queueLastOverflowWarning;
    /**
     * Count of critical overflows in checkQueueMaxSize; it decays by how long the queue has gone
     * without being empty, and higher values make later drops larger.
     */
    public int queueOverflow;
    /**
     * Softer pressure score: it rises on each check above a third of maxQueueSize and falls as the
     * queue shrinks; above 200 it can make getData skip a round.
     */
    public int queueOverflowSub;

    /**
     * Ends the run loop and makes process ignore packets; in this class only shutdown sets it.
     */
    public volatile boolean eof;
    public SipEngine core;
    public AudioOutput output;
    public AudioRecorderThread session2;
    /**
     * Time of the last reset, drop or overflow skip, read by isRecentlyReset.
     */
    public long lastResetTime;
    /**
     * Time of the last overflow action, keeping pressure-based skips at least 100 ms apart.
     */
    public long lastDroppTime;

    /**
     * Shared creation counter that gives each queue its queueNo for logging.
     */
    public static int queueCount;
    public int queueNo;

    /**
     * Running sums over packets of 10 bytes or more, collected only while logLevel is 5 or higher
     * and cleared by flushStats.
     */
    public long allLenght;
    public long allTime;
    public long allPackets;

    /**
     * Holds a smoothed packet length, not a time: 64 until the first non-empty packet, then that
     * packet's length, then a 4:1 weighted average.
     */
    public int initTimeout;
    public boolean packetSizeSet;

    /**
     * Start of the current process call; processTime holds its measured duration.
     */
    public long process;
    public long processTime;
    /**
     * Refreshed each time getData waits on an empty inbox, so now minus lastProcess tells how long
     * the queue has stayed backlogged; 0 means it was never seen empty.
     */
    public long lastProcess;
    public boolean first;
    /**
     * 0 before the first process log, 1 after it, 2 after the first timing log; later calls log
     * only at logLevel 11 or for slow packets.
     */
    public int processLogStage;

    /**
     * add raises it to 3 and checks only below 3, while run raises it to 4 and checks only below
     * 4, so once run has checked, add stops checking too; run clears it to 0 on start.
     */
    public int upgradeTested;

    public static String typeName(int type)
    {
        switch (type)
        {
        case 0:
            return "PlayDecode";
        case 1:
            return "PlayIO";
        case 2:
            return "RecPreprocess";
        case 3:
            return "RecEncode";
        case 4:
            return "RecSend";
        }
        return "Unknown";
    }

    /**
     * Levels 0 and 1 always pass the filter, others only up to core.logLevel. Levels 0 and 1 go
     * bare to the engine while logLevel is at most 5. Everything else carries the queue type,
     * count and packet size, and from logLevel 5 up it goes to the output, else the recorder, else
     * the engine.
     */
    public final void LOG(int level, String s)
    {
        if (core == null) return;
        if (level <= 1 || level <= core.logLevel)
        {
            if (level < 2 && core.logLevel <= 5) core.log(level, s, false);
            else if (core.logLevel >= 5)
            {
                if (output != null)
                    output.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(queueSize()) + " packetsize: " + Integer.toString(getpacketSize()) + "]");
                else if (session2 != null) session2.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(queueSize()) + " packetsize: " + Integer.toString(getpacketSize()) + "]");
                else core.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(queueSize()) + " packetsize: " + Integer.toString(getpacketSize()) + "]", false);
            }
            else core.log(level, s + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(queueSize()) + " packetsize: " + Integer.toString(getpacketSize()) + "]", false);
        }
    }

    /**
     * The output wins when both sources are given and its engine becomes core. With neither, the
     * thrown NullPointerException is caught and logged, leaving core and both lists null, so add
     * returns false and getData returns null.
     */
    public AudioQueue(AudioOutput o, AudioRecorderThread s2, int t)
    {
        output=null;
        session2=null;

        queueNumber = null;
        queuePending = null;
        eof=false;
        core = null;

        queueType = 0;
        eof=false;
        queueReset = false;
        queueDroppPending=false;
        queueDroppKeep=-1;
        lastResetTime=0;
        lastDroppTime=0;
        allLenght=0;
        allTime=0;
        allPackets=0;
        initTimeout=64;
        packetSizeSet=false;
        lastProcess=0;
        first=true;
        processLogStage=0;
        queueLastOverflowWarning=0;
        queueOverflow=0;
        queueOverflowSub=0;
        upgradeTested=0;
        queueReadIndex=0;

        try
        {
            queueType = t;
            if (o != null)
            {
                output=o;
                core = output.engine;
            }
            else if (s2!=null)
            {
                session2=s2;
                core = session2.engine;
            }
            else throw null;
            queueNumber = new ArrayList();
            queuePending = new ArrayList();
            // Numbering happens only after a valid source was found, so a failed construction
            // takes no number.
            queueCount++;
            queueNo = queueCount;
            if (core.logLevel>= 5) LOG(5, "EVENT, create new audio queue " + Integer.toString(queueNo));
        }
        catch (Throwable th)
        {
            SipEngine.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    /**
     * Estimates the size once pending work is done: 0 when a reset is waiting. With a drop
     * waiting, size 11 gives (11-1)/2 = 5 and size 5 gives 5-2 = 3. A stored keep count is not
     * considered.
     */
    public final int getEffectiveSize()
    {
        if (queueReset) return 0;
        int size=queueSize();
        if (queueDroppPending && size>0)
        {
            int rest=size-1;
            if (rest>4) size=rest/2;
            else size-=2;
        }
        return size;
    }

    /**
     * Averages the mean logged packet length with the smoothed length in initTimeout: a mean of
     * 160 with initTimeout 320 gives 240. Without stats it returns initTimeout, or 64 if that is
     * below 1.
     */
    public final int getpacketSize()
    {
        try
        {
            int s=0;
            if (allPackets>0) s=(int)(allLenght/allPackets + initTimeout)/2;
            if (s<1)
            {
                s = initTimeout;
                if (s < 1) s = 64;
            }
            return s;
        }
        catch (Throwable th)
        {
            return initTimeout;
        }
    }

    /**
     * Counts inbox entries plus batch entries at or after queueReadIndex, so an index pushed past
     * the batch size counts the batch as empty. On any error it reports 1.
     */
    public final int queueSize()
    {
        try
        {
            int s1 = 0;
            if (queueNumber != null && !queueNumber.isEmpty()) s1 = queueNumber.size();
            int s2 = 0;
            if (queuePending != null && queuePending.size() > queueReadIndex) s2 = queuePending.size() - queueReadIndex;
            return s1 + s2;
        }
        catch (Throwable th)
        {
            return 1;
        }
    }



    /**
     * Stores the average processing time per packet in the engine's five-slot table at index
     * queueType, with slots starting at -1, logs the averages and restarts the sums. Nothing
     * happens below logLevel 5 or without packets.
     */
    public final void flushStats()
    {
        try
        {
            if (core.logLevel>=5 && allPackets>0)
            {
                if (core.queueProcessTimes == null)
                {
                    core.queueProcessTimes = new int[5];
                    for (int i = 0; i < 5; i++) core.queueProcessTimes[i] = -1;
                }
                core.queueProcessTimes[queueType] = (int) (allTime / allPackets);
                if (core.logLevel >= 5)
                    LOG(5, "EVENT, audio queue stats avglength: " + Long.toString(allLenght / allPackets) + " avgtime: " + Long.toString(allTime / allPackets) + " allpackets: " + Long.toString(allPackets));
                allLenght = 0;
                allTime = 0;
                allPackets = 0;
            }
        }
        catch (Throwable th) {}
    }

    /**
     * Stats are flushed only on the first call; the notify wakes a getData blocked on the monitor
     * so the run loop sees eof without waiting out its timeout.
     */
    public final void shutdown()
    {
        try
        {
            if (!eof) flushStats();
            eof=true;
            if (queueNumber!=null) synchronized (queueNumber)
            {
                queueNumber.clear();
                queueNumber.notify();
            }
        }
        catch (Throwable th)
        {
        }
    }

    /**
     * True for 100 ms after the last reset, drop or overflow skip; a negative difference also
     * gives false.
     */
    public final boolean isRecentlyReset()
    {
        if (lastResetTime==0) return false;
        return SystemClock.elapsedRealtime() - lastResetTime < 100 && SystemClock.elapsedRealtime() - lastResetTime >= 0;
    }

    /**
     * Runs on the queue thread and works in a fixed order: a scheduled reset, then the overflow
     * check, then a scheduled drop. Each of these returns null so the run loop simply calls again,
     * and only after them is data delivered. The monitor is taken only to wait on, read or empty
     * the inbox.
     */
    public final AudioData getData()
    {
        try
        {
            if (queueNumber==null || queuePending==null) return null;

            //megnezzuk hogy uj reset, dropp, vagy len szukseg-e
            if (queueReset)
            {
                queueReset = false;
                queueDroppPending = false;
                reset(1);
                //utsoreset cseresnyiteshez
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }

            if (checkQueueMaxSize())
            {
                //utsoreset cseresnyiteshez
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }

            if (queueDroppPending)
            {
                queueDroppPending = false;
                // Drops only with a stored keep count or more than 4 entries, so a small queue is
                // not thinned on a bare request.
                if (queueDroppKeep>0 || queueSize() > 4) dropp(-1, 1);
                //utsodropp cseresnytiteshez
                lastResetTime = SystemClock.elapsedRealtime();
                return null;
            }

            //ha van mar elozoleg felvett packetek, akkro azt adjuk vissza
            if (!queuePending.isEmpty() && queuePending.size() > queueReadIndex)
            {
                // Unread batch entries are served first, one per call, without taking the monitor.
                AudioData ad=(AudioData) queuePending.get(queueReadIndex);
                queueReadIndex++;
                return ad;
            }
            else queuePending.clear();

            synchronized (queueNumber)
            {
                //varunk amig nem jon az elso packet
                while (queueNumber != null && queueNumber.isEmpty() && !eof && !queueReset && !queueDroppPending)
                {
                    // The timeout, 10 ms while the engine stops and 100 ms otherwise, also lets
                    // the loop notice flags set by scheduleReset and scheduleDropp, which do not
                    // notify.
                    lastProcess=SystemClock.elapsedRealtime();
                    if (core.stopping) queueNumber.wait(10);
                    else queueNumber.wait(100);
                }
                // A waiting drop does not block delivery here; it is carried out on the next call.
                if (queueNumber==null || queueNumber.isEmpty() || eof || queueReset) return null;
                //ha csak egy elem van a queue-ban, azt elkerjuk ha viszont nagyobb, akkor az osszeset atpakoljuk a pending-be
                if (queueNumber.size() == 1) return (AudioData)queueNumber.remove(0);
                else
                {
                    // Example: 5 waiting packets all move to the batch, packet 0 is returned now,
                    // and index 1 lets the next 4 calls read the batch without the lock.
                    queueReadIndex=1;
                    queuePending.addAll(queueNumber);
                    queueNumber.clear();
                    if (!eof && !queueReset) return (AudioData) queuePending.get(0);
                }
            }
        }
        catch (Throwable th)
        {
            // Errors are logged unless the engine is stopping, and null is returned.
            if (!core.stopping) core.logException(3, "AudioQueueGetData", th);
        }
        return null;
    }

    /**
     * Hands one packet to the stage chosen by queueType; a missing output or recorder skips the
     * packet, and type 1 with an empty buffer only warns. Timing and stats are measured only at
     * logLevel 5 or above.
     */
    public final void process(AudioData data)
    {
        try
        {
            if (eof) return;

            process=SystemClock.elapsedRealtime();
            if (core.logLevel>=5 && (processLogStage<1 || core.logLevel>=11)) LOG(5, "EVENT, AudioQueue process "+data.describe());
            if (processLogStage<1) processLogStage=1;


            switch (queueType)
            {
                case 0:
                    if (output==null) return;
                    output.decode(data.data, data.length, data.silent, data.rtp, data.address, data.port, data.ignored, data.dropped);
                    break;
                case 1:
                    if (output == null) return;
                    byte[] b = data.data;
                    int count = data.length;
                    int port = data.port;
                    if (count < 1)
                    {
                        output.log(4, "WARNING, no audio buffer on try to write from " + Integer.toString(port));
                    }
                    else
                    {
                        output.write(count, b);
                    }
                    break;
                case 2:
                    if (session2==null) return;
                    b = data.data;
                    session2.preprocessExtern(data.length, b);
                    break;
                case 3:
                    if (session2==null) return;
                    b = data.data;
                    session2.encodeExtern(data.length, b);
                    break;
                case 4:
                    if (session2 == null) return;
                    b = data.data;
                    session2.sendExtern(data.length, b);
                    break;
                default:
                    LOG(3, "WARNING, invalid audioqueue type " + Integer.toString(queueType));
                    break;
            }

            if (core.logLevel >= 5)
            {
                processTime=SystemClock.elapsedRealtime() - process;

                // Processing over 800 ms is a warning; otherwise the timing is logged once, then
                // only at logLevel 11 for packets over 10 ms.
                if (core.logLevel >= 3 && processTime>800)
                {
                    LOG(3, "WARNING, AudioQueue process took " + Long.toString(processTime) + " msec for " + data.describe());
                }
                else if (core.logLevel>=5 && (processLogStage<2 || processTime>10 && core.logLevel>=11)) LOG(3, "EVENT, AudioQueue process took "+Long.toString(processTime) + " msec for " + data.describe());
                if (processLogStage<2) processLogStage=2;
                // Packets under 10 bytes are kept out of the averages used by getpacketSize and
                // flushStats.
                if (data.length>=10)
                {
                    allLenght += data.length;
                    allPackets += 1;
                    allTime += processTime;
                }
            }
        }
        catch (Throwable th)
        {
            core.logException(3, "AudioQueueProcess", th);
        }
    }

    /**
     * Registers the thread with the engine, then repeats getData and process until eof. A null
     * from getData loops again at once, since getData itself blocks on an empty inbox.
     */
    @Override
    public final void run()
    {
        try
        {
            core.threadStarted("AudioQueue_"+typeName(queueType));
            if (core.logLevel>= 5) LOG(5, "EVENT, start audio queue");
            upgradeTested=0;
            while (!eof)
            {
                // error code reported for the step that failed
                int where = 3;
                // where names the failing step in the exception log: 3 while fetching, 18 before
                // the upgrade check, 104 during it, 19 while processing.
                try
                {
                    AudioData data = getData();
                    if (data == null) continue;
                    where = 18;
                    if (eof) break;

                    // A non-silent packet while the call or endpoint state is from 11 to 14
                    // triggers core.upgradeCheck from this loop.
                    if (upgradeTested<4 && shouldProcess(data))
                    {
                        if (output!=null && output.call!=null && output.call.state>=11 && output.call.state<15)
                        {
                            upgradeTested=4;
                            where = 104;
                            core.upgradeCheck("audioqueue2 "+typeName(queueType));
                        }
                        else if (session2!=null && session2.endpoint!=null && session2.endpoint.state>=11 && session2.endpoint.state<15)
                        {
                            upgradeTested=4;
                            where = 104;
                            core.upgradeCheck("audioqueue3 "+typeName(queueType));
                        }
                    }

                    where = 19;
                    process(data);
                    continue;
                }
                catch (Throwable th)
                {
                    core.logException(3, "AudioQueuethread "+Integer.toString(where), th);
                }
                //sleep only after an error, unless stopping
                if (!eof && !core.stopping) SipEngine.sleepMs(8);
            }
            if (!core.stopping && core.logLevel>= 5) LOG(5, "EVENT, stop audio queue " + Integer.toString(queueNo));
            // Calling shutdown on exit flushes stats and empties the inbox.
            shutdown();
        }
        catch (Throwable th)
        {
            SipEngine.logFatal("FATALCATCH: gh45fff");
        }
    }

    /**
     * Discards the oldest unread packets, first from the batch by moving queueReadIndex, then from
     * the front of the inbox under its lock. The amount follows the first rule that applies: the
     * explicit keep, the stored queueDroppKeep, half of a queue over 4, or 1.
     */
    public final void dropp(int keep, int from)
    {
        try
        {
            queueDroppPending = false;
            int size=queueSize();

            if (core.logLevel>=9) LOG(9, "EVENT, audio queue dropp from: "+Integer.toString(from)+" keep: "+ Integer.toString(keep)+"/"+ Integer.toString(queueDroppKeep)+" count: " + Integer.toString(size) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex));
            int dropped=0;
            //megnezmuk hany eleme van a valodi queue-nak
            if (size>0)
            {
                lastResetTime = SystemClock.elapsedRealtime();

                int count;
                // Examples: 10 queued with keep 4 gives count 6; 9 queued with no keep gives 4; 3
                // queued gives 1.
                if (keep>0) count = size - keep;
                else if (queueDroppKeep>0) count = size - queueDroppKeep;
                else if (size>4) count = size/2;
                else count = 1;
                // Cleared here so a stored request shapes only one drop.
                queueDroppKeep = -1;
                //megkeressuk nem vettunk-e fel szamoalsra nem varakoztatva packeteket
                dropped = queuePending.size() - queueReadIndex;
                // Example: 3 unread batch entries and count 8 move the index by 3 and leave 5 for
                // the inbox. Then 5 of an inbox of 7 are removed, leaving 2 packets.
                if (count<=dropped) dropped=count;
                queueReadIndex += dropped;
                count -= dropped;

                // After the pending entries are used up, the inbox is touched only when the
                // remaining count is large enough. This needs at least 2 left, 3 when some pending
                // entries were already dropped, and 4 when more than 2 were. The oldest count
                // elements are removed, or half the inbox when count reaches the inbox size.
                if (count>=2 && !(count<3 && dropped>0) && !(count<4 && dropped>2))
                {
                    // The inbox size is read again inside the lock, and subList(0, count).clear()
                    // removes its oldest entries in one step.
                    if (!queueNumber.isEmpty())
                    {
                        synchronized (queueNumber)
                        {
                            int si2 = queueNumber.size();
                            //ha a keep tobbet mond mint ami a queue-ban van akkor a kozepean dropp-olunk
                            if (count >= si2) count = si2 / 2;
                            queueNumber.subList(0, count).clear();
                            dropped += count;
                        }
                    }
                }

                lastResetTime = SystemClock.elapsedRealtime();
            }
            queueDroppPending = false;

            if (core.logLevel>=9) LOG(9, "EVENT, audio queue dropped: " + Integer.toString(dropped) + " from: " + Integer.toString(from) + " keep: " + Integer.toString(keep) + " count: " + Integer.toString(queueSize()) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex));
        }
        catch (Throwable th)
        {
            core.logException(3, "AudioQueueDroppIntern", th);
        }
    }

    /**
     * Only records the request, which getData carries out on the queue thread. The smallest
     * positive keep is kept: requests of 8, then 5, then 9 leave 5, and a keep of 0 or less leaves
     * the stored value alone.
     */
    public final void scheduleDropp(int keep, int from)
    {
        if (core.logLevel>=9) LOG(9, "EVENT, audio queue dropp scheduled from: "+Integer.toString(from)+" keep: "+ Integer.toString(keep));
        if (keep>0 && (queueDroppKeep<1 || keep<queueDroppKeep)) queueDroppKeep = keep;
        queueDroppPending = true;
    }

    /**
     * Only raises the flag; getData performs the reset and returns null for that round.
     */
    public final void scheduleReset(int from)
    {
        try
        {
            if (core.logLevel >= 9) LOG(9, "EVENT, audio queue reset scheduled from: " + Integer.toString(from));
            queueReset = true;
        }
        catch (Throwable th) {}
    }

    /**
     * Empties both the batch and the inbox and clears every pending request and keep count, taking
     * the lock only for the inbox.
     */
    public final void reset(int from)
    {
        try
        {
            if (core.logLevel >= 9) LOG(9, "EVENT, audio queue reset from: " + Integer.toString(from) + " count: " + Integer.toString(queueSize()) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex));
            queueReset = false;
            queueDroppPending = false;

            lastResetTime = SystemClock.elapsedRealtime();
            queueDroppKeep = -1;

            // Moving the index far past the batch makes queueSize count no unread batch entries
            // while the lists are emptied; it is set back to 0 afterwards.
            queueReadIndex += 9000;
            if (!queuePending.isEmpty())
            {
                queuePending.clear();
            }
            if (!queueNumber.isEmpty())
            {
                synchronized (queueNumber)
                {
                    queueNumber.clear();
                }
            }
            if (!queuePending.isEmpty())
            {
                queuePending.clear();
            }

            queueReadIndex = 0;
            queueDroppKeep = -1;
            lastResetTime = SystemClock.elapsedRealtime();
            queueReset = false;
            queueDroppPending = false;
        }
        catch (Throwable th)
        {
            core.logException(3, "AudioQueueReset", th);
        }
    }

    /**
     * Decides whether a packet counts as real audio for the upgrade check: it must be non-empty
     * RTP and not ignored. The engine's assume flags accept it for record queues (types 2 to 4)
     * and play queues (0 and 1); otherwise it passes only if some byte is non-zero.
     */
    public final boolean shouldProcess(AudioData data)
    {
        if (data.length<1) return false;
        if (!data.rtp) return false;
        if (data.ignored) return false;
        if (core.assumeRecordAudio && core.assumePlayAudio) return true;
        if (core.assumeRecordAudio && (queueType != 0 && queueType != 1)) return true;
        if (core.assumePlayAudio && (queueType == 0 || queueType == 1)) return true;
        for (int i=0; i<data.length ; i++)
        {
            if (data.data[i]!=0) return true;
        }
        return false;
    }

    /**
     * Compares the effective size with maxQueueSize M in three bands: above M/3 the pressure score
     * rises, above M/2 it rises faster, and above M a large share is dropped. Returning true makes
     * getData return null this round. Example with M 60: size 25 adds 1, size 35 adds 3, size 65
     * drops.
     */
    public final boolean checkQueueMaxSize()
    {
        // set once the critical overflow handling starts; errors from there on reset the queue
        boolean critical = false;
        try
        {
            int size = getEffectiveSize();
            if (size * 3 > core.maxQueueSize && !eof && !core.stopping)
            {
                //dropp if greather than the threshold
                int sub = queueOverflowSub++;
                //first check critical case
                if (size * 2 > core.maxQueueSize)
                {
                    // sub held the old value, so the net rise here is 3 rather than 1.
                    queueOverflowSub = sub + 3;
                    if (size > core.maxQueueSize)
                    {
                        critical = true;
                        // The shorter the backlog since lastProcess, the more the count is reset:
                        // under 10 s to 0, under 30 s capped at 3 and lowered by 1, under 60 s
                        // lowered by 1, and otherwise kept. It then rises by 1.
                        if (queueOverflow > 0 && lastProcess != 0)
                        {
                            if (((SystemClock.elapsedRealtime() - lastProcess) < 10000)) queueOverflow = 0;
                            else if (((SystemClock.elapsedRealtime() - lastProcess) < 30000)) { if (queueOverflow > 3) queueOverflow = 3; queueOverflow--;}
                            else if (((SystemClock.elapsedRealtime() - lastProcess) < 60000)) queueOverflow--;
                        }
                        queueOverflow++;
                        // This puts the pressure score 51 single steps, or 17 steps of 3, below
                        // the skip threshold.
                        queueOverflowSub = 150;
                        lastDroppTime = SystemClock.elapsedRealtime();
                        // number of packets to dropp
                        int d;
                        // Call or endpoint states below 12, and record queues whose endpoint
                        // output has shortQueue, keep only 4 packets. Otherwise the drop is a
                        // third of the queue, half after two overflows with 20 s of backlog, and
                        // two thirds after three with 40 s; lastProcess 0 counts as backlogged.
                        if (session2!=null && session2.endpoint!=null && session2.endpoint.state < 12) d=size-4;
                        else if (output!=null && output.call!=null && output.call.state < 12) d=size-4;
                        else if ((queueType == 2 || queueType == 3 || queueType == 4) && (session2!=null && session2.endpoint!=null && session2.endpoint.output!=null && session2.endpoint.output.shortQueue )) d=size-4;
                        else
                        {
                            if (queueOverflow > 2 && (lastProcess==0 || ((SystemClock.elapsedRealtime() - lastProcess)>40000))) d = size * 2 / 3;
                            else if (queueOverflow > 1 && (lastProcess==0 || ((SystemClock.elapsedRealtime() - lastProcess)>20000))) d = size / 2;
                            else d = size / 3;
                        }

                        // Fewer than 3 packets are not dropped, but true is still returned, so
                        // getData skips the round.
                        if (d<3)
                        {
                            if (core.logLevel >= 5)
                            {
                                LOG(5, "EVENT,"+typeName(queueType)+" queue size overflow " + Integer.toString(size) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex) + " (" + Integer.toString(getpacketSize()) + "). dropp " + Integer.toString(d) + " packets");
                            }
                            return true;
                        }
                        if (core.logLevel >= 3)
                        {
                            LOG(3, "WARNING,"+typeName(queueType)+" queue size overflow " + Integer.toString(size) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex) + " (" + Integer.toString(getpacketSize()) + "). dropp " + Integer.toString(d) + " packets");
                        }

                        // Example: size 66 with d 22 keeps 44, and dropp(44) computes a count of
                        // 22.
                        int keep = size-d;
                        dropp(keep, 2);

                        int size2 = getEffectiveSize();
                        // If more than 4 packets above keep remain, the whole queue is reset.
                        if (size2 > keep + 4)
                        {
                            if (core.logLevel >= 3)
                            {
                                LOG(3, "WARNING,"+typeName(queueType)+" queue remove failed (" + Integer.toString(queueNumber.size()) + "/" + Integer.toString(keep) + ")");
                            }
                            reset(2);
                        }

                        return true;
                    }
                }
                // Below the critical band, a score over 200 with over 20 s of backlog, and at
                // least 100 ms since the last action, returns true. That skips one round of
                // getData and puts the score back at 150.
                if (queueOverflowSub > 200 && (lastProcess==0 || ((SystemClock.elapsedRealtime() - lastProcess)>20000)) && (lastDroppTime==0 || SystemClock.elapsedRealtime() - lastDroppTime > 100))
                {
                    if (core.logLevel>= 5) LOG(5, "EVENT,"+typeName(queueType)+" dropp one packet on queue size " + Integer.toString(getEffectiveSize()) + "/" + Integer.toString(queueSize()) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex)+ " (" + Integer.toString(getpacketSize()) + "). dropp one packet on subshigh " + Integer.toString(queueOverflowSub));
                    queueOverflowSub = 150;
                    lastDroppTime = (SystemClock.elapsedRealtime());
                    return true;
                }
                return false;
            }
            // no overflow: decrease the overflow counter
            if (queueOverflowSub>0)
            {
                // Below a third of M the score decays: it goes to 0 on an empty queue, is capped
                // at 100 and halved below 4 packets, and is capped at 160 and lowered by 1 below
                // M/5. Between M/5 and M/3 it holds.
                if (size < 1) queueOverflowSub = 0;
                else if (size < 4)
                {
                    if (queueOverflowSub>100) queueOverflowSub=100;
                    queueOverflowSub=queueOverflowSub/2;
                }
                else if (size<core.maxQueueSize/5)
                {
                    if (queueOverflowSub>160) queueOverflowSub=160;
                    queueOverflowSub--;
                }
                lastDroppTime = SystemClock.elapsedRealtime();
            }
        }
        catch (Throwable th)
        {
            // Errors after the critical branch started lead to a full reset and true; earlier
            // errors return false.
            if (critical)
            {
                try
                {
                    core.logException(3, "AudioQueueAddDataOverflow", th);
                    reset(5);
                    return true;
                }
                catch (Throwable th2)
                {
                    core.logException(3, "AudioQueueCheckQueueMaxSize", th2);
                    return false;
                }
            }
            core.logException(3, "AudioQueueCheckQueueMaxSize", th);
            return false;
        }
        return false;
    }

    /**
     * Appends a packet for the queue thread and returns true once it is in the inbox. Above twice
     * maxQueueSize the packet is refused with false, with a warning at most every 2 s.
     */
    public final boolean add(AudioData data)
    {
        boolean res = false;

        try
        {
            if (queueNumber == null) return false;

            if (core.logLevel>=5 && (first || core.logLevel>=11)) LOG(5, "EVENT, AudioQueue add "+data.describe());
            first = false;

            int size=getEffectiveSize();
            if (size > core.maxQueueSize*2)
            {
                if (core.logLevel >= 3 && (queueLastOverflowWarning==0 || SystemClock.elapsedRealtime() - queueLastOverflowWarning > 2000))
                {
                    queueLastOverflowWarning=SystemClock.elapsedRealtime();
                    LOG(3, "WARNING,"+typeName(queueType)+" queue size overflow " + Integer.toString(core.maxQueueSize)+" " + Integer.toString(getEffectiveSize()) + "/" + Integer.toString(queueNumber==null?-1:queueNumber.size())+ "/" + Integer.toString(queuePending==null?-1:queuePending.size())+ "/" + Integer.toString(queueReadIndex)+". ignore.");
                }
                return false;
            }

            //meghatarozzuk a packet kozepes meretet
            if (data.length > 0)
            {
                // Example: a first packet of 160 bytes sets 160, then a 320-byte packet gives
                // (160*4+320)/5 = 192.
                if (!packetSizeSet)
                {
                    initTimeout = data.length;
                    packetSizeSet = true;
                }
                else initTimeout = (initTimeout*4 + data.length)/5;
            }
            synchronized (queueNumber)
            {
                queueNumber.add(data);
                res = true;
                // Wakes the queue thread waiting in getData.
                queueNumber.notify();
            }

            // Non-silent audio while the call or endpoint state is from 11 to 14 queues an upgrade
            // check with the engine, passing this queue.
            if (upgradeTested<3 && !eof && !core.stopping && shouldProcess(data))
            {
                if (output!=null && output.call!=null && output.call.state>=11 && output.call.state<15)
                {
                    upgradeTested=3;
                    core.queueUpgradeCheck(this, "audioqueue02 "+typeName(queueType));
                }
                else if (session2!=null && session2.endpoint!=null && session2.endpoint.state>=11 && session2.endpoint.state<15)
                {
                    upgradeTested=3;
                    core.queueUpgradeCheck(this, "audioqueue03 "+typeName(queueType));
                }
            }

        }
        catch (Throwable th)
        {
            core.logException(3, "AudioQueueAddData", th);
        }
        return res;
    }

}
