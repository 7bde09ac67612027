package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;
import java.util.Iterator;
import java.util.List;

public final class MediaSession2 extends Thread {

    public AudioQueue queueC;
    public AudioQueue eventListener;
    public boolean active2 = false;
    public MediaStream endpoint = null;
    public List endpoints = null;
    public volatile boolean stopRequested = false;
    public CodecHolder codecHelper = null;
    public GsmCodec audioCodec = null;
    public int payloadType = 0;
    public int sampleCount = 0;
    public String dtmfDigits = "";
    public String dtmfQueue = "";
    public DtmfTone dtmfTone = null;
    public long dtmfDeadline = 0;
    public int channelCount2 = 1;
    public SipEngine engine = null;
    public int errorCode = -101;
    public int frameMs = 20, errorCode2, retryCount, errorCount2;
    public SipProfile jitterBuffer = null;
    public boolean active = true;
    public boolean openInProgress = false;
    public int eventId = 0;
    public long bytesRead = 0;
    public long frameCount = 0;
    public long firstSendTime = 0;
    public int reopenCount = 0;
    public volatile int stage = 0;
    public long startTime = 0;
    public int lastIndex = -1, lastError2 = -1;
    public boolean logOnceCache = true;
    public int errorCount = 0;
    public int bytesRead2 = 0;
    public final int presetMode;
    public final byte[] frameBuffer;

    public final void CheckRIValStat() {
        // Runs only on weaker devices and at two checkpoints: after more than 100 frames and 2 s,
        // then after more than 700 frames and 7 s. It also needs firstSendTime to be set.
        // errorCode2 advances past each checkpoint, so each check fires at most once.
        if (engine.getPerformanceLevel() < 6 && (engine.getDeviceScore(true) <= 5000 || engine.getPerformanceLevel() < 4)
                && ((errorCode2 == 0 && frameCount > 100 && SystemClock.elapsedRealtime() - firstSendTime > 2000 && firstSendTime != 0 && frameMs > 0)
                || (errorCode2 == 1 && frameCount > 700 && SystemClock.elapsedRealtime() - firstSendTime > 7000 && firstSendTime != 0 && frameMs > 0))) {
            try {
                errorCode2++;

                // From here on, firstSendTime holds the elapsed milliseconds since the first send,
                // not a timestamp.
                firstSendTime = SystemClock.elapsedRealtime() - firstSendTime;

                // average read interval per frame, compared with the expected frame length
                if (firstSendTime / frameMs > frameCount * 1.1) {
                    // The persisted high-load counter is capped at 10.
                    if (engine.highRecorderCpuUsage < 10) {
                        engine.highRecorderCpuUsage++;
                        engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highRecorderCpuUsage));
                    }
                    if (endpoint != null && endpoint.aec != null) {

                        log(3, "WARNING, check packet read frame ival is " + Long.toString(firstSendTime / frameCount) + " instead of " + Long.toString(frameMs) + " with aec");

                        // stop the echo canceller; errors while stopping it are ignored
                        synchronized (engine.aecLock) {
                            // Checked again under aecLock, because endpoint or its aec may have
                            // changed since the unlocked check.
                            if (endpoint != null && endpoint.aec != null) {
                                try {
                                    // The flag is set before close so other users of the endpoint
                                    // see the canceller as stopped.
                                    endpoint.aecStopped = true;
                                    endpoint.aec.close();
                                } catch (Throwable t) {
                                }
                                endpoint.aec = null;
                            }
                        }

                        if (engine.highRecorderCpuUsage > 1) {
                            log(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                            if (engine.aecOffLevel < 1) {
                                engine.aecOffLevel = 1;
                            }
                            // Keeps echo cancelling off for about 4 minutes before load is checked
                            // again.
                            engine.loadCheckTime = SystemClock.elapsedRealtime() + 240000;

                            if (engine.highRecorderCpuUsage > 4) {
                                engine.aecOffLevel = 2;

                                if (engine.loadCheckTime == 0 || engine.loadCheckTime < SystemClock.elapsedRealtime()) {
                                    engine.aecOffForProcess = true;

                                    if (engine.doAecCalculated < 1 && engine.aecOption > 0) {
                                        log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                        engine.doAecCalculated = 1;
                                        engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                        engine.saveSetting("note_highload3", SipEngine.getTimeText());

                                    } else {
                                        if (engine.doAecCalculated == 2) {
                                            log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                            engine.doAecCalculated = 0;
                                            engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                            engine.saveSetting("note_highload4", SipEngine.getTimeText());
                                        } else {
                                            log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                        }
                                        engine.aecOption = 0;
                                    }
                                }

                                // If no processing option is left on, processing is switched off
                                // entirely. Otherwise only the aec, echo and noise options are
                                // zeroed.
                                if (engine.aecOption <= 0 && engine.echoOption <= 0 && engine.noiseOption <= 0 && engine.extraOption <= 0) {
                                    engine.audioProcessing = false;
                                    engine.processingMode = 0;
                                    engine.processingLevel = 0;
                                    engine.processingDelay = 0;
                                    engine.processingFlags = 0;
                                } else {
                                    engine.aecOption = 0;
                                    engine.echoOption = 0;
                                    engine.noiseOption = 0;
                                }

                                if (engine.extraKeep != 1) {
                                    engine.extraOption = 0;
                                    engine.extraValue = 0;
                                    engine.extraMode = 0;
                                }
                                // After heavy load, the next load check is pushed out by 65
                                // minutes.
                                engine.loadCheckTime = SystemClock.elapsedRealtime() + 3900000;
                            }
                        }

                    } else {
                        log(3, "WARNING, check packet read frame ival is " + Long.toString(firstSendTime / frameCount) + " instead of " + Long.toString(frameMs) + " without aec");

                    }
                } else {
                    // On normal timing the counter drops by 1, or by 2 after a long sample of more
                    // than 700 frames. It is clamped at 0 and persisted.
                    if (engine.highRecorderCpuUsage > 0) {
                        engine.highRecorderCpuUsage--;
                        if (frameCount > 700) {
                            engine.highRecorderCpuUsage--;
                        }
                        if (engine.highRecorderCpuUsage < 0) {
                            engine.highRecorderCpuUsage = 0;
                        }
                        engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highRecorderCpuUsage));
                    }

                    log(6, "EVENT, check packet read frame ival is " + Long.toString(firstSendTime / frameCount) + ". precalc was: " + Long.toString(frameMs));
                }

                // Clearing both starts a fresh measuring window. If an exception occurs earlier,
                // they stay set, but errorCode2 has already moved past this checkpoint.
                firstSendTime = 0;
                frameCount = 0;
            } catch (Throwable ex) {
                engine.logException(1, "audiorecorder.CheckRIValStat", ex);
            }
        }
    }

    public final void log(int prio, String str) {
        // Priority 0 and 1 are always logged. Other priorities are logged only up to logLevel.
        if (engine == null || (!(prio <= 1 || prio <= engine.logLevel))) return;

        // Urgent messages are written plain at low log levels. All others get the recorder status
        // suffix.
        if (prio < 2 && engine.logLevel <= 5) {
            engine.writeLog(prio, str, false);
        } else {

            str += " [audiorecorder ";
            str += eventId + " ";
            str += active2 ? "opened " : "closed ";
            if (stopRequested) str += "terminated ";
            str += "";
            str += ", codec: ";
            str += engine.getCodecName(payloadType);
            str += "/";
            str += engine.getErrorText(errorCode, 0);
            str += ", read: ";
            str += bytesRead + ", failed: ";
            str += errorCount2 + "]";

            engine.writeLog(prio, str, false);
        }
    }

    public final boolean preprocessExtern(int length, byte[] buffer) {
        // Empty input and shutdown count as handled, so they return true.
        if (length < 1 || buffer == null) return true;

        int step = 1;

        try {
            if (engine.terminating)
                return true;

            step = 11;

            if (eventListener == null && engine.recordQueueMode < 1) {
                step = 12;
                return processRecording(length, buffer);
            }

            if (eventListener == null && engine.recordQueueMode == 1) {
                step = 12;
                // With queue mode 1, the performance level is read once and cached in lastIndex.
                // Weak devices then process inline.
                if (lastIndex < 0) {
                    lastIndex = engine.getPerformanceLevel();
                }
                if (lastIndex < 2) {
                    return processRecording(length, buffer);
                }
            }

            step = 2;

            // The processing queue thread is created lazily on the first frame that needs it, and
            // is reused afterwards.
            if (eventListener == null && engine.recordQueueMode > 0) {

                step = 3;

                eventListener = new AudioQueue(null, this, 2);
                step = 31;
                eventListener.start();
                step = 32;
            }

            if (eventListener == null) {
                if (engine.debugLevel >= 5) {
                    log(5, "WARNING, no audio rec queue1");
                }
                return false;
            }


            step = 4;

            AudioData audioData = new AudioData();

            step = 41;

            audioData.endpoint = endpoint;

            step = 42;

            audioData.length = length;

            step = 43;

            // The frame is copied because the queue consumes it later, and the caller may reuse
            // its buffer. 64 spare bytes are allocated past the data.
            audioData.data = new byte[length + 64];

            step = 5;

            System.arraycopy(buffer, 0, audioData.data, 0, length);

            step = 6;

            eventListener.add(audioData);

        } catch (Throwable ex) {
            // step identifies which stage threw.
            engine.logException(3, "audioplayer.ARecord_PreprocessExtern (" + step + ")", ex);
            return false;
        }

        return true;
    }

    public final boolean sendExtern(int length, byte[] buffer) {
        // Empty frames are passed on only when processEmptyFrames is enabled.
        if (length < 1 && engine.processEmptyFrames < 1 || buffer == null) return true;

        int step = 1;

        try {
            if (engine.terminating)
                return true;

            if (queueC == null) {

                step = 12;

                // decide once whether recorded frames are sent directly or through a queue thread
                if (lastError2 != 0 && lastError2 != 1) {
                    if (engine.recordQueueMode < 1) {
                        lastError2 = 0;
                    } else if (engine.recordQueueMode > 1) {
                        lastError2 = 1;
                    } else if (engine.getPerformanceLevel() < 6) {
                        lastError2 = 0;
                    } else {
                        lastError2 = 1;
                    }
                }

                // Once queueC exists, every later frame goes through it and this decision is
                // skipped.
                if (lastError2 == 0) {
                    step = 122;
                    return sendRtpPacket(length, buffer);
                } else {

                    step = 3;

                    queueC = new AudioQueue(null, this, 4);
                    step = 31;

                    queueC.start();
                }

            }

            step = 2;

            if (queueC == null) {
                if (engine.debugLevel >= 5) {
                    log(5, "WARNING, no audio rec queue3");
                }
                return false;
            }

            step = 4;

            AudioData audioData = new AudioData();

            step = 41;

            audioData.endpoint = endpoint;

            step = 42;

            audioData.length = length;

            step = 43;

            audioData.data = new byte[length + 64];

            step = 5;

            System.arraycopy(buffer, 0, audioData.data, 0, length);

            step = 6;

            queueC.add(audioData);

        } catch (Throwable ex) {
            // Unlike preprocessExtern, a failure here still returns true.
            engine.logException(3, "audioplayer.ARecord_SendeExtern (" + step + ")", ex);
        }

        return true;
    }

    public final void clearEp() {
        assignToBestEp(null);
    }

    /**
     * Tries to open the recorder up to maxAttempts times. It stops early if the endpoint reaches
     * state 15 or later, or if the engine is terminating. openInProgress is cleared on every exit
     * path.
     */
    public final boolean openInnerEx(int openCode, int mode, int maxAttempts, MediaStream ep) {
        try {
            openInProgress = true;
            startTime = 0;
            stage = 13;
            log(5, "EVENT,check start media 4009 " + Integer.toString(openCode));

            boolean opened = false;
            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                stage = 14;
                log(5, "EVENT,check start media 4010 " + Integer.toString(attempt));
                if ((ep != null && ep.state >= 15) || engine.terminating) {
                    break;
                }
                if (openRecorder(ep, attempt, false, mode)) {
                    opened = true;
                    break;
                }
                // After the third failed attempt, waits 150 ms and resets jitterBuffer before
                // trying again.
                if (attempt == 2) {
                    log(5, "EVENT,check start media 4011");
                    SipEngine.sleep(150L);
                    jitterBuffer.reset(63);
                }
            }

            stage = 15;
            log(5, "EVENT,check start media 4012");
            openInProgress = false;
            startTime = 0;

            // A closing endpoint or engine is handed to handleClosedEp even if opening succeeded.
            if (ep != null && ep.state >= 15 || engine.terminating) {
                handleClosedEp(ep);
            } else if (opened) {
                stage = 16;
                engine.loadCheckTime = 0;
                log(5, "EVENT,check start media 4013");
                return true;
            } else if (!(engine.recorderPolicy == 1 && engine.calls.getCount() > 1) && (ep == null || ep.state < 15)) {
                // recorder could not be opened
                int fallback = engine.fallbackMode;
                if (fallback > 0) {
                    retryCount = fallback;
                    engine.loadCheckTime = SystemClock.elapsedRealtime() + 3600000;
                    log(5, "EVENT,check start media 4014");
                    return true;
                }
            }
        } catch (Throwable ex) {
            engine.logException(3, "audiorecorder.OpenInnerEx (" + stage + ")", ex);
        }
        openInProgress = false;
        return false;
    }

    /**
     * Accepts only endpoints in states 7 to 14. Makes ep current, points its recorder back here,
     * records it in endpoints and sets up recording for its audio mode.
     */
    public final boolean assignEpIntern(MediaStream ep) {
        if (ep == null) return false;

        int step = 1;
        try {
            if (ep.state >= 15) return false;
            step = 7;
            if (ep.state < 7) return false;

            step = 2;
            if (endpoint != ep) {
                step = 3;
                endpoint = ep;
                log(5, "EVENT,set audio recording as ep " + endpoint.id);
            } else {

                log(6, "EVENT,set audio recording same as old ep " + endpoint.id);
            }
            step = 4;
            if (endpoint.recorder != this) {
                step = 5;
                endpoint.recorder = this;
            }

            boolean found = false;
            step = 6;
            Iterator iter = endpoints.iterator();
            step = 61;
            while (iter.hasNext()) {
                MediaStream mi = (MediaStream) iter.next();
                if (mi == ep) {
                    found = true;
                    break;
                }
            }
            step = 6;

            // If ep is not listed, a null entry in the list also counts as found, and ep is then
            // not added.
            if (!found) {
                for (Iterator nullIter = endpoints.iterator(); nullIter.hasNext(); ) {
                    if ((MediaStream) nullIter.next() == null) {
                        found = true;
                        break;
                    }
                }
            } else step = 62;


            if (!found) {
                // Nothing is added to endpoints while the engine is shutting down.
                if (engine != null && !engine.terminating) {
                    step = 8;
                    endpoints.add(endpoint);
                }
            }

            step = 9;

            setupRecording(endpoint.getAudioMode(true), 1, false);
            return true;

        } catch (Throwable ex) {
            if (engine != null)
                engine.logException(3, "audiorecorder.AssignEpIntern (" + step + ") ", ex);
        }
        return false;
    }

    public final void assignEp(MediaStream mediaStream) {
        if (mediaStream == null) return;

        try {
            // Endpoints outside states 7 to 14 are not assigned. In that case the best available
            // endpoint is chosen instead.
            if (mediaStream.state < 15 && mediaStream.state >= 7) {
                assignEpIntern(mediaStream);
            } else {
                if (endpoint != null && (mediaStream.state < 15 && mediaStream.state >= 7)) {
                } else assignToBestEp(null);
            }

        } catch (Throwable ex) {
            engine.logException(3, "audiorecorder.AssignEp ", ex);
        }

    }

    public final boolean appendText(String text) {
        if (text == null || text.length() < 1) return false;
        // Once the pending text exceeds 32 characters it is dropped before appending. This bounds
        // its length to 32 plus one new chunk.
        if (dtmfQueue.length() > 32) {
            dtmfQueue = "";
        }
        dtmfQueue += text;
        return true;
    }

    public final boolean appendEpText(MediaStream ep, String text) {
        if (text == null || text.length() < 1) return false;

        // The endpoint is assigned first so the text is tied to the endpoint being recorded.
        assignEp(ep);

        // Same 32-character bound as in appendText, applied to dtmfDigits.
        if (dtmfDigits.length() > 32) {
            dtmfDigits = "";
        }
        dtmfDigits += text;
        return true;
    }

}
