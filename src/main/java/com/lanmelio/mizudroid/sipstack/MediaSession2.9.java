package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xiph.speex.SpeexEncoder;

public final class MediaSession2 extends Thread {
    private final static long T1 = 500;
    public boolean active2 = false;
    public Endpoint endpoint = null;
    public List endpoints = null;
    public volatile boolean stopRequested = false;
    public CodecHolder codecHelper = null;
    public GsmCodec audioCodec = null;
    public int payloadType = 0;
    public int sampleCount = 0;
    public long dtmfDeadline = 0;
    public SipEngine engine = null;
    public int frameMultiplier = 1;
    public int frameSize = 320;
    public int packetSeq = 0;
    public SipProfile jitterBuffer = null;
    public boolean active = true;
    public volatile int stage = 0; //for debugging purposes
    public int debugStep = 0;
    public long packetCount = 0;
    public int allocSize = 3600;
    public byte sendBuffer[] = null;
    public int errorCount = 0;
    public final int channelCount = 2;
    public int hasExtraHeader = 0;
    public int errorStep = 0;
    public final byte headerA[] = new byte[4];
    public final byte headerB[] = new byte[4];
    public final byte headerC[] = new byte[4];
    public AudioQueue eventListener = null;
    public AudioQueue recQueue = null;
    public AudioQueue auxQueue = null;

    public final boolean encodeExtern(int len, byte data[])
    {
        int stage = 1;
        // An empty or missing frame counts as handled.
        if (len < 1 || data == null) {
            return true;
        }
        try {
            //put data into recording queue, or encode it directly when no queue is used
            if (!engine.recordDisabled)
            {
                stage = 11;
                // With no queue mode and no queue yet, the frame is encoded on this thread. An
                // existing queue is still used even if the mode is off.
                if (engine.recQueueMode < 1 && recQueue == null) {
                    stage = 12;
                    return encodeFrame(len, data);
                }

                stage = 2;
                // The queue is created and started lazily on the first frame.
                if (recQueue == null && engine.recQueueMode > 0) { stage = 3; recQueue = new AudioQueue(null,this, 3); stage = 31; recQueue.start(); stage = 32; }
                if (recQueue == null) { if (engine.logLevel >= 5) { log(5, "WARNING, no audio rec queue2"); } return false; }

                stage = 4;
                final AudioData AD = new AudioData();
                stage = 41;
                AD.endpoint = endpoint;
                stage = 42;
                AD.length = len;
                stage = 43;
                AD.data = new byte[len+64]; //leave spare room after the frame

                stage = 5;
                System.arraycopy(data, 0, AD.data, 0, len); // the queue keeps its own copy of the frame
                stage = 6;
                recQueue.add(AD);

                return true;
            }
        } catch (Throwable e) {
            engine.logException(3, "audioplayer.ARecord_EncodeExtern (" + Integer.toString(stage) + ")", e);
            return false;
        }
        // When recording is disabled, the frame is ignored but still reported as handled.
        return true;
    }

    public MediaSession2(SipEngine engine) {
        this.engine = engine;
        jitterBuffer = engine.sipProfile;
        endpoints = Collections.synchronizedList(new LinkedList());
        if (endpoint != null) {
            endpoint = null;
        }
        initialize();
    }

    public final boolean handleRunError(final String m, final Throwable e) {
        try {
            ++errorCount;
            String eMessage = e.getMessage();
            if (eMessage == null) eMessage = "";
            // The float buffer message is marked as -27 only from the third error on. From the
            // fifth error, -28 replaces any earlier code.
            if (errorCount > 2) {
                if ( eMessage.indexOf("nsufficient float buffer to convert the sampl")>=0)
                    engine.lastAudioError = -27;
            }
            if (errorCount > 4) {
                engine.lastAudioError = -28;
            }
            // Errors in the first T1 ms after a record stop are logged only as level 4 events,
            // unless the error has no message.
            if (engine.recordStopTime == 0 || SystemClock.elapsedRealtime() - engine.recordStopTime >= T1 || e.getMessage() == null) {
                engine.logException(2, "audiorecorder.innerrunxb ("+Integer.toString(stage)+" "+Integer.toString(debugStep)+") "+m, e);
            }else
            {
                log(4, "EVENT, on audiorecorder.innerrunxa ("+Integer.toString(stage)+" "+Integer.toString(debugStep)+") "+m+" "+e.getMessage());
            }
            // Returns true (keep running) only for the first 6 errors, and not within T1 ms after
            // recording was stopped. A clock that reads earlier than the stop time also counts as
            // keep running.
            if ( errorCount <= 6 && ( engine.recordStopTime == 0 || SystemClock.elapsedRealtime() - engine.recordStopTime < 0 || SystemClock.elapsedRealtime() - engine.recordStopTime >= T1 ) )
            {
                return true;
            }
            return false;
        } catch (Throwable e2) {
        }
        return true;
    }

    public final void receiveRtp(final byte payload[], int len, int payloadoffset, boolean aMark) {
        int rstage = 1;
        try {
            // Packets are dropped while the main endpoint is in states 7 to 11, unless early media
            // sending is 4 or higher or early media mode is 3 or higher.
            if (stopRequested) return;
            if (engine.sendEarlyMedia<4 && engine.earlyMediaMode < 3 && endpoint!=null && endpoint.state<12 && endpoint.state>=7 ) return;

            rstage = 10;

            // Writes "seq,time," as text over the payload at payloadoffset. The payload must have
            // room for those bytes after the offset.
            if ((engine.rtpDebugMode > 0) && (endpoint!=null) && (endpoint.mediaMode==1) && (endpoint.state>=13) && (len>0) && (payloadoffset>0) )
            {
                rstage = 11;
                packetSeq++;
                final byte packetdata[] = SipEngine.stringToBytes(Integer.toString(packetSeq) + "," + Long.toString(SystemClock.elapsedRealtime()) + ",");
                System.arraycopy(packetdata, 0, payload, payloadoffset, packetdata.length);
                rstage = 11;
            }

            ++packetCount;


            // The buffer only grows, and never below allocSize. For example, len 200 gets a 3600
            // byte buffer, and len 4000 gets exactly 4000.
            if(sendBuffer == null || sendBuffer.length<len )
            {
                rstage = 12;
                sendBuffer = new byte[ len >= allocSize ? len : allocSize ];
                rstage = 12;
            }

            boolean earlySent  = false;
            if (engine.earlyMediaMode < 3) {
                rstage = 15;
            }else
            {
                //if early media, distribute received packets to all eps
                rstage = 13;
                Iterator iterator = endpoints.iterator();
                rstage = 14;
                while (iterator.hasNext()) {
                    rstage = 141;
                    final Endpoint tempep = (Endpoint) iterator.next();
                    rstage = 142;
                    if (tempep == endpoint) {
                        earlySent = true;
                    }

                    // Only endpoints in states 11 to 14 get media, and state 11 only when early
                    // media sending is 3 or higher.
                    if (tempep==null || tempep.state >= 15 || tempep.state < 11) {}
                    else
                    {
                        if (engine.sendEarlyMedia<3 && tempep.state<12 ) {
                            if (engine.logLevel >= 9) {
                                log(9, "EVENT, recorded early media a "+Integer.toString(engine.sendEarlyMedia)+" "+Integer.toString(tempep.state));
                            }
                        }else
                        {
                            rstage = 143;
                            // The payload is copied again for each endpoint, so every send starts
                            // from the received bytes.
                            System.arraycopy(payload, 0, sendBuffer, 0, len);
                            rstage = 144;
                            tempep.sendMedia(engine.getMediaClock(), 3, sendBuffer, len, payloadoffset, null, aMark);
                            rstage = 144;
                        }
                    }
                }//while

                rstage = 15;
            }

            // If the early media loop already reached the main endpoint, it is skipped here so it
            // is not sent the same packet twice.
            if (earlySent) {}
            else
            {
                if (endpoint==null || endpoint.state >= 15 || endpoint.state < 11) {}
                else
                {
                    if (engine.sendEarlyMedia<3 && endpoint.state<12 ) {
                        if (engine.logLevel >= 9) {
                            log(9, "EVENT, recorded early media c "+Integer.toString(engine.sendEarlyMedia)+" "+Integer.toString(endpoint.state));
                        }
                    }else
                    {
                        System.arraycopy(payload, 0, sendBuffer, 0, len);
                        endpoint.sendMedia(engine.getMediaClock(), 3, sendBuffer, len, payloadoffset, null, aMark);
                    }
                }
            }
        } catch (Throwable e) {
            engine.logException(3, "audiorecorder.RTPReceive " +Integer.toString(rstage), e);
        }
    }

    public final int speexEncode(SpeexEncoder speexenc, byte audioData[], int len, byte voiceData[])
    {
        int stage = 1;
        try {
            int samples;
            // Larger blocks are fed to the encoder in frameSize pieces, then read out once. For
            // example, len 640 with frameSize 320 gives two processData calls, at 0 and 320.
            if (frameMultiplier >= 2 && len > frameSize)
            {
                for (samples = 0; samples < len; samples += frameSize) {
                    stage = 6;
                    speexenc.processData(audioData, samples, frameSize);
                }
                stage = 8;
                return speexenc.getProcessedData(voiceData, 0);
            }
            stage = 2;
            speexenc.processData(audioData, 0, len);
            stage = 3;
            return speexenc.getProcessedData(voiceData, 0);
        }catch (Throwable e) {
            engine.logException(3, "audiorecorder.SpeexEncode (" + Integer.toString(stage) + ")", e);
        }
        // 0 means no encoded bytes, both on failure and when nothing was produced.
        return 0;
    }
}
