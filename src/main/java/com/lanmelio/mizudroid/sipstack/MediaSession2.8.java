package com.lanmelio.mizudroid.sipstack;
import android.media.AudioRecord;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

public final class MediaSession2 extends Thread {
    public boolean opened = false;
    public AudioRecord audioRecord = null;
    public Endpoint endpoint = null;
    public volatile boolean stopRequested = false;
    public OpusCodec decoderBuffer = null;
    public GsmCodec gsmCodec = null;
    public int recordStatus = 0;
    public float sampleRate = 8000.0F;
    public int reopenReason = 1;
    public SipEngine engine = null;
    public int frameMs = 20;
    public long lastFrameTime = 0L;
    public int readCallCount = 0;
    public boolean active = true;
    public long recordedPackets = 0L;
    public long firstRecordTime = 0L;
    public long intervalPackets = 0L;
    public long intervalStartTime = 0L;
    public long pauseTime = 0L;
    public boolean zeroReopenDone = false;
    public boolean reopenFailed = false;
    public int openState = 0;
    public Endpoint pendingEndpoint = null;
    public int pendingSource = 0;
    public int minParam = 999;
    public int bufferSize2 = 999;
    public long holdTime = 0L;
    public int sendRtpIfOpenFail = 0;
    public long lastReadTime = 0L;
    public int zeroReadCount = 0;
    public int zeroReadLogCount = 0;
    public int recIssueLevel = 0;
    public int readOffset = 0;
    public int stage = 0;
    public int bufferSize = 640;
    public int allocSize = 3600;
    public int bufferLength = 640;
    public byte[] buffer = null;
    public long recordStartTime = 0L;
    public long framesCounted = 0L;
    public long readStatCount = 0L;
    public long readStatSum = 0L;
    public long readStartTime = 0L;
    public long lastSendTime = 0L;
    public long readDuration = 0L;
    public int lastReadSize = 0;
    public long pacingStartTime = 0L;
    public long pacingFrames = 0L;
    public boolean logOnce = true;
    public int bytesRead = 0;
    public final byte[] headerA;
    public AudioRunnable instance;

    // Reads one audio frame (or sends silence / waits) and passes it on; returns false to stop the thread
    public final boolean recordStep() {
        // step and stage record how far this call got. step ends up in the error label, so a
        // failure shows the last point reached.
        int step = 100001;
        try {
            if (stopRequested) {
                return false;
            }
            stage = 4205;
            if (engine.traceLevel >= 11) {
                logState(11, "EVENT, try to record audio packet");
            }
            SipEngine eng = engine;
            int streamMode = eng.voiceStreamMode;
            // In stream modes 0 and 1 nothing is recorded. The loop idles unless a playback to the
            // remote side waits on the engine or this endpoint. A playbackEndpointId below 1
            // matches any endpoint.
            if (streamMode == 0 || streamMode == 1) {
                step = 100002;
                // in these modes there is nothing to do unless a voice playback to the remote side is pending or running
                boolean playbackPending = false;
                if (eng.playbackState == 1 && eng.playbackData == null && eng.playbackFile.length() > 0) {
                    int id = engine.playbackEndpointId;
                    playbackPending = id < 1 || (endpoint != null && endpoint.endpointId == id);
                }
                if (!playbackPending) {
                    SipEngine eng1 = engine;
                    int state = eng1.playbackState;
                    if (state == 2 && eng1.playbackData != null) {
                        int id = eng1.playbackEndpointId;
                        playbackPending = id < 1 || (endpoint != null && endpoint.endpointId == id);
                    }
                    if (!playbackPending && eng1.playbackData != null && state > 1) {
                        int length = eng1.playbackLength;
                        // bytesRead from the previous frame is added, so playback counts as
                        // pending only while one more frame still fits before playbackLength.
                        playbackPending = eng1.playbackPosition + bytesRead < length && length > 0;
                    }
                    if (!playbackPending) {
                        Endpoint ep = endpoint;
                        if (ep != null && ep.playbackData != null && ep.playbackState > 1) {
                            int length = ep.playbackLength;
                            playbackPending = ep.playbackPosition + bytesRead < length && length > 0 && ep.callState < 15;
                        }
                    }
                }
                if (!playbackPending) {
                    stage = 3;
                    if (engine.traceLevel >= 9) {
                        logState(5, "EVENT, record audio packet ret 0");
                    }
                    // The 100 ms sleep keeps the idle loop from spinning.
                    SipEngine.sleep(100L);
                    return true;
                }
            }
            // For 60 s after holdTime the thread only idles. A negative difference, such as a
            // clock that went backwards, ends the hold instead of extending it.
            if (holdTime != 0L && SipEngine.now() - holdTime < 60000L && SipEngine.now() - holdTime >= 0L) {
                step = 100003;
                stage = 4201;
                SipEngine.sleep(1L);
                return true;
            }
            // The open is done on this thread. openState moves 1 to 2 before the call and then to
            // 3 on success or 4 on failure, so the request is served only once.
            if (openState == 1) {
                step = 100004;
                stage = 4;
                openState = 2;
                Endpoint pending = pendingEndpoint;
                if (openRecorder(pendingSource, minParam, bufferSize2, pending)) {
                    reopenFailed = false;
                    openState = 3;
                } else {
                    reopenFailed = true;
                    openState = 4;
                }
            }
            // sendRtpIfOpenFail chooses the fallback. Above 2, frames are always silent. At 1 or
            // 2, silent frames are sent while the recorder is not opened. At 0 or below, the
            // thread waits for the open.
            int sendMode = sendRtpIfOpenFail;
            boolean isOpened = opened;
            if (sendMode <= 2 && (isOpened || sendMode <= 0)) {
                if (isOpened) {
                    if (!engine.canRecord(endpoint) && sendRtpIfOpenFail < 1 && engine.playbackState < 1) {
                        Endpoint ep = endpoint;
                        if (ep == null || ep.playbackState < 1) {
                            if (logOnce) {
                                logOnce = false;
                                logState(5, "EVENT, audio recording skip at useaudiodevicerecord false "
                                        + SipEngine.formatLong((long) sendRtpIfOpenFail));
                            }
                            stage = 5;
                            Thread.sleep(0L, 1);
                            return true;
                        }
                    }
                } else {
                    step = 100006;
                    stage = 6;
                    if (logOnce) {
                        logOnce = false;
                        if (engine.traceLevel >= 5) {
                            logState(5, "EVENT, audio recording run wait for open. opened: " + SipEngine.formatBool(opened)
                                    + ", supressed: " + SipEngine.formatBool(false));
                        }
                    } else if (engine.traceLevel >= 9) {
                        logState(9, "EVENT, audio recording run wait for open x. opened: " + SipEngine.formatBool(opened)
                                + ", supressed: " + SipEngine.formatBool(false));
                    }
                    Thread.sleep(0L, 1);
                    return true;
                }
            } else {
                step = 100005;
                long counted = framesCounted;
                // The && binds tighter than ||, so this asks whether 12 frames are already counted
                // with sendMode at most 1, or whether the count has caught up with wall time.
                // Example: frameMs 20 and 1000 ms since recordStartTime allow 50 frames; with 50
                // counted the thread waits, unless frameTimeout has passed or a playback must be
                // sent.
                if (counted >= 12L && sendMode <= 1 || counted >= (SipEngine.now() - recordStartTime) / frameMs) {
                    if (sendRtpIfOpenFail == 1 && framesCounted < 500L && engine.frameTimeout != 0L
                            && SipEngine.now() - lastFrameTime >= engine.frameTimeout) {
                        framesCounted += 1L;
                    } else {
                        if (engine.playbackState <= 0) {
                            Endpoint ep = endpoint;
                            if (ep == null || ep.playbackState <= 0) {
                                if (logOnce) {
                                    logOnce = false;
                                    logState(5, "EVENT, audio recording run wait for sendrtpifopenfail "
                                            + SipEngine.formatLong((long) sendRtpIfOpenFail));
                                }
                                stage = 5;
                                Thread.sleep(0L, 1);
                                return true;
                            }
                        }
                        framesCounted += 1L;
                    }
                } else {
                    framesCounted += 1L;
                }
                lastFrameTime = SipEngine.now();
            }
            stage = 10;
            step = 100008;
            SipEngine eng2 = engine;
            int playState = eng2.playbackState;
            // A new playback is started only when neither the engine nor the endpoint is already
            // streaming, which is state 3.
            if (playState != 3) {
                Endpoint ep = endpoint;
                if (ep == null || ep.playbackState != 3) {
                    step = 100009;
                    // start a pending voice playback to the remote side (file, memory or endpoint memory)
                    boolean fileMatch = false;
                    if (playState == 1 && eng2.playbackData == null && eng2.playbackFile.length() > 0) {
                        int id = engine.playbackEndpointId;
                        fileMatch = id < 1 || (endpoint != null && endpoint.endpointId == id);
                    }
                    if (fileMatch) {
                        logState(5, "EVENT, voice playback to remote started from file X");
                        // Playback state changes under playbackLock. The pacing counters are reset
                        // so silence pacing starts a fresh baseline.
                        synchronized (engine.playbackLock) {
                            pacingStartTime = 0L;
                            pacingFrames = 0L;
                            SipEngine player = engine;
                            player.playbackState = 3;
                            player.playbackData = player.loadPlaybackFile(player.playbackFile);
                            SipEngine player2 = engine;
                            player2.playbackStartLength = player2.playbackLength;
                            // Clearing the file name stops the file check from matching again, so
                            // the file is loaded only once.
                            player2.playbackFile = "";
                            player2.playbackPosition = 0;
                        }
                    } else {
                        SipEngine eng3 = engine;
                        boolean memMatch = false;
                        if (eng3.playbackState == 2 && eng3.playbackData != null) {
                            int id = eng3.playbackEndpointId;
                            memMatch = id < 1 || (endpoint != null && endpoint.endpointId == id);
                        }
                        if (memMatch) {
                            logState(5, "EVENT, voice playback to remote started from mem " + SipEngine.formatInt(engine.playbackLength));
                            synchronized (engine.playbackLock) {
                                pacingStartTime = 0L;
                                pacingFrames = 0L;
                                SipEngine player = engine;
                                player.playbackState = 3;
                                player.playbackPosition = 0;
                            }
                        } else {
                            Endpoint ep2 = endpoint;
                            if (ep2 != null && ep2.playbackState == 2 && ep2.playbackData != null && ep2.callState < 15) {
                                log(5, "EVENT, voice playback to remote started from ep mem " + SipEngine.formatInt(endpoint.playbackLength));
                                synchronized (engine.playbackLock) {
                                    pacingStartTime = 0L;
                                    pacingFrames = 0L;
                                    Endpoint ep3 = endpoint;
                                    ep3.playbackState = 3;
                                    ep3.playbackPosition = 0;
                                }
                            }
                        }
                    }
                    Endpoint ep2 = endpoint;
                    if (ep2 != null && (engine.playbackState == 3 || ep2.playbackState == 3 && ep2.callState < 15)) {
                        step = 100010;
                        if (endpoint.playAec != null) {
                            if (engine.logLevel >= 4) {
                                logState(4, "EVENT, destroying playside aec on stream on voice playback streaming");
                            }
                            // The play-side AEC is checked again inside aecLock because another
                            // holder of the lock may have cleared it. An exception from destroy is
                            // ignored so the field is still set to null.
                            synchronized (engine.aecLock) {
                                AEC aec = endpoint.playAec;
                                if (aec != null) {
                                    try {
                                        aec.destroy();
                                    } catch (Throwable e2) {}
                                    endpoint.playAec = null;
                                }
                            }
                        }
                        Endpoint ep3 = endpoint;
                        if (ep3.recordAec != null) {
                            step = 100011;
                            ep3.recordAec = null;
                        }
                    }
                }
            }
            stage = 4206;
            step = 100012;
            if (!opened && sendRtpIfOpenFail < 1) {
                stage = 11;
                step = 100013;
                Thread.sleep(0L, 1);
                if (logOnce) {
                    logOnce = false;
                    logState(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + SipEngine.formatLong((long) sendRtpIfOpenFail));
                }
                return true;
            }
            // No frames are produced for 4000 ms after pauseTime.
            if (pauseTime != 0L && SipEngine.now() - pauseTime < 4000L) {
                stage = 12;
                Thread.sleep(0L, 1);
                return true;
            }
            int sendMode2 = sendRtpIfOpenFail;
            if (sendMode2 > 2 || !opened && sendMode2 > 0 || !engine.canRecord(endpoint)) {
                // no recording: send a silent frame instead
                stage = 13;
                bufferLength = bytesRead = bufferSize;
                readOffset = 0;
                for (int i = 0; i < bytesRead; i++) {
                    buffer[i] = 0;
                }
                if (logOnce) {
                    logOnce = false;
                    logState(5, "EVENT, audio recording run sendrtpifopenfail " + SipEngine.formatLong((long) sendRtpIfOpenFail)
                            + " with ival: " + frameMs);
                }
                readCallCount++;
                boolean paced = false;
                // Silence is paced against a fixed baseline only when recording is not allowed for
                // this endpoint and silenceMode is 3 or more, or a playback is loaded or active.
                // Otherwise it simply waits out the rest of one frame time since the last send.
                if (!engine.canRecord(endpoint)) {
                    SipEngine eng4 = engine;
                    paced = true;
                    if (eng4.silenceMode < 3 && eng4.playbackData == null && eng4.playbackState <= 0) {
                        Endpoint ep = endpoint;
                        if (ep == null || ep.playbackState <= 0 && ep.playbackData == null) {
                            paced = false;
                        }
                    }
                }
                if (paced) {
                    // keep the frame rate steady against the time the pacing started
                    pacingFrames += 1L;
                    if (pacingStartTime == 0L) {
                        pacingStartTime = SipEngine.now();
                        pacingFrames = 1L;
                        // A wait above 1000 ms means lastSendTime is unset or the clock jumped, so
                        // one frame time is used instead. In the paced branches a wait of zero or
                        // less also sleeps a full frame; in the unpaced branch below it does not
                        // sleep at all.
                        long wait = frameMs - (SipEngine.now() - lastSendTime);
                        if (wait > 1000L) {
                            Thread.sleep(frameMs, 0);
                        } else if (wait > 0L) {
                            Thread.sleep(wait, 0);
                        } else {
                            Thread.sleep(frameMs, 0);
                        }
                    } else {
                        // Pacing aims at pacingFrames * frameMs after pacingStartTime instead of
                        // after the previous send, so short oversleeps do not add up. Example:
                        // frameMs 20, frame 5, 85 ms elapsed gives 15 ms of sleep. If drift leaves
                        // the range of ±1600 ms, the baseline restarts.
                        long elapsed = SipEngine.now() - pacingStartTime;
                        long ahead = pacingFrames * frameMs - elapsed;
                        if (ahead >= -1600L && ahead <= 1600L) {
                            if (ahead > 0L) {
                                Thread.sleep(ahead, 0);
                            } else {
                                Thread.sleep(0L, 1);
                            }
                        } else {
                            pacingStartTime = SipEngine.now();
                            pacingFrames = 1L;
                            long wait = frameMs - (SipEngine.now() - lastSendTime);
                            if (wait > 1000L) {
                                Thread.sleep(frameMs, 0);
                            } else if (wait > 0L) {
                                Thread.sleep(wait, 0);
                            } else {
                                Thread.sleep(frameMs, 0);
                            }
                        }
                    }
                } else {
                    long wait = frameMs - (SipEngine.now() - lastSendTime);
                    if (wait > 1000L) {
                        Thread.sleep(frameMs, 0);
                    } else if (wait > 0L) {
                        Thread.sleep(wait, 0);
                    }
                }
            } else {
                stage = 14;
                step = 100014;
                readStartTime = SipEngine.now();
                stage = 15;
                // From API 23 the four-argument read is used with mode 0, which is
                // AudioRecord.READ_BLOCKING. Both calls write at readOffset and take only the
                // space left in the frame.
                if (SipEngine.sdkVersion >= 23) {
                    AudioRecord recorder = audioRecord;
                    byte[] data = buffer;
                    int offset = readOffset;
                    bytesRead = recorder.read(data, offset, bufferSize - offset, 0);
                } else {
                    AudioRecord recorder = audioRecord;
                    byte[] data = buffer;
                    int offset = readOffset;
                    bytesRead = recorder.read(data, offset, bufferSize - offset);
                }
                stage = 16;
                step = 100015;
                if (engine.logLevel >= 5) {
                    long duration = readDuration = SipEngine.now() - readStartTime;
                    if (readCallCount > 1 && duration > 800L) {
                        logState(3, "WARNING, audio read io send took " + SipEngine.formatLong(readDuration) + " msec for "
                                + SipEngine.formatInt(bytesRead) + " bytes (" + SipEngine.formatLong(readStatCount) + " "
                                + SipEngine.formatLong(readStatSum) + " " + SipEngine.formatInt(readOffset) + " "
                                + SipEngine.formatInt(bufferSize) + ")");
                    }
                    readStatCount += 1L;
                    readStatSum += readStartTime;
                }
                bufferLength = bytesRead;
                // The read may block for a long time, so a stop request is checked again right
                // after it.
                if (stopRequested) {
                    return false;
                }
                // A frame read while a hold began during the blocking read is dropped and not
                // passed on.
                if (holdTime != 0L && SipEngine.now() - holdTime < 60000L && SipEngine.now() - holdTime >= 0L) {
                    stage = 4202;
                    SipEngine.sleep(1L);
                    return true;
                }
                int reads = ++readCallCount;
                int level = engine.logLevel;
                if (level >= 5) {
                    if (reads < 6) {
                        int state = audioRecord.getState();
                        StringBuilder builder = new StringBuilder("EVENT, first audio read ")
                                .append(SipEngine.formatInt(bytesRead)).append(" for buffsize ").append(SipEngine.formatInt(bufferSize))
                                .append(", allocsize: ").append(SipEngine.formatInt(allocSize)).append(", offset: ")
                                .append(SipEngine.formatInt(readOffset)).append(", max: ").append(SipEngine.formatInt(bufferSize - readOffset))
                                .append(", state: ").append(SipEngine.formatInt(state)).append(", ep: ");
                        Endpoint ep = endpoint;
                        logState(5, builder.append(ep != null ? ep.label : "").toString());
                    } else {
                        int lastSize = lastReadSize;
                        int count = bytesRead;
                        if (lastSize != count && count > 0 && lastSize > 0) {
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder("EVENT, audio read ")
                                    .append(SipEngine.formatInt(bytesRead)).append(" for buffsize ").append(SipEngine.formatInt(bufferSize))
                                    .append(", allocsize: ").append(SipEngine.formatInt(allocSize)).append(", offset: ")
                                    .append(SipEngine.formatInt(readOffset)).append(", max: ").append(SipEngine.formatInt(bufferSize - readOffset))
                                    .append(", state: ").append(SipEngine.formatInt(state)).append(", ep: ");
                            Endpoint ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.label : "").toString());
                        } else if (level >= 9) {
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder("EVENT, audio read cont ")
                                    .append(SipEngine.formatInt(bytesRead)).append(" for buffsize ").append(SipEngine.formatInt(bufferSize))
                                    .append(", allocsize: ").append(SipEngine.formatInt(allocSize)).append(", offset: ")
                                    .append(SipEngine.formatInt(readOffset)).append(", max: ").append(SipEngine.formatInt(bufferSize - readOffset))
                                    .append(", state: ").append(SipEngine.formatInt(state)).append(", ep: ");
                            Endpoint ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.label : "").toString());
                        }
                    }
                }
                int count = bytesRead;
                if (count > 0) {
                    lastReadSize = count;
                    engine.recordedFrames += 1L;
                }
            }
            stage = 17;
            step = 100016;
            lastSendTime = SipEngine.now();
            step = 4;
            int count = bytesRead;
            // AudioRecord.read returns 0 or a negative error code when it has no data. Both count
            // as a zero read here, and so does a read while not opened with no silence fallback.
            if (count < 1 || !opened && sendRtpIfOpenFail <= 0) {
                stage = 18;
                if (logOnce) {
                    logOnce = false;
                    logState(5, "EVENT, audio recording run wait for count " + SipEngine.formatLong((long) bytesRead));
                }
                if (engine.traceLevel >= 12 && bytesRead < 1) {
                    logState(12, "EVENT, fail read " + SipEngine.formatInt(bytesRead) + " " + SipEngine.formatInt(sendRtpIfOpenFail)
                            + " " + SipEngine.boolToString(opened));
                }
                int zeros = ++zeroReadCount;
                boolean reopened;
                // Wideband capture that returns nothing is dropped to 8000 Hz only when all three
                // hold: sampleRate above 9000, more than 200 reads in a row without data, and more
                // than 3000 ms since the last full frame. lastReadTime starts at 0, so before the
                // first good frame only the 200-read limit applies. The zero counter is reset so
                // the fallback does not fire again at once.
                if (!(sampleRate > 9000.0F) || zeros <= 200 || SipEngine.now() - lastReadTime <= 3000L) {
                    SipEngine eng5 = engine;
                    int level = eng5.logLevel;
                    // Logging and the one-time reopen both pass this gate, which needs the engine
                    // callState above 2. Below logLevel 7 it passes for the first four zero reads
                    // and then only on multiples of 60 past 50, so without verbose logging the
                    // reopen first happens at zero read 60.
                    if ((level >= 7 || zeroReadCount < 5 || zeroReadCount > 50 && zeroReadCount % 60 == 0)
                            && (bytesRead < 1 && eng5.callState > 2)) {
                        int zeroCount = zeroReadCount;
                        if (zeroCount > 50 && !zeroReopenDone) {
                            logState(2, "WARNING, audio recording read zero. reopen. (" + SipEngine.formatInt(zeroReadLogCount) + " "
                                    + SipEngine.formatInt(zeroReadCount) + ")");
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder()
                                    .append("WARNING, audio recording read zero. reopen. opened: ")
                                    .append(SipEngine.formatBool(opened)).append(", count: ").append(SipEngine.formatInt(bytesRead))
                                    .append(" for buffsize ").append(SipEngine.formatInt(bufferSize)).append(", allocsize: ")
                                    .append(SipEngine.formatInt(allocSize)).append(", offset: ").append(SipEngine.formatInt(readOffset))
                                    .append(", max: ").append(SipEngine.formatInt(bufferSize - readOffset)).append(", state: ")
                                    .append(SipEngine.formatInt(state)).append(", ep: ");
                            Endpoint ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.label : "").toString());
                            // This method never clears zeroReopenDone, so it reopens the recorder
                            // at most once for repeated zero reads. Later zero runs only log and
                            // back off.
                            zeroReopenDone = true;
                            reopenReason = -25;
                            Endpoint ep2 = endpoint;
                            if (ep2 != null) {
                                ep2.setActive(false);
                            }
                            sampleRate = 8000.0F;
                            reopen(555);
                            reopened = true;
                        } else {
                            if (zeroCount > 4) {
                                int state = audioRecord.getState();
                                StringBuilder builder = new StringBuilder()
                                        .append("WARNING, audio recording read zero (").append(SipEngine.formatInt(zeroReadLogCount))
                                        .append(" ").append(SipEngine.formatInt(zeroReadCount)).append("). opened: ")
                                        .append(SipEngine.formatBool(opened)).append(", count: ").append(SipEngine.formatInt(bytesRead))
                                        .append(" for buffsize ").append(SipEngine.formatInt(bufferSize)).append(", allocsize: ")
                                        .append(SipEngine.formatInt(allocSize)).append(", offset: ").append(SipEngine.formatInt(readOffset))
                                        .append(", max: ").append(SipEngine.formatInt(bufferSize - readOffset)).append(", state: ")
                                        .append(SipEngine.formatInt(state)).append(", ep: ");
                                Endpoint ep = endpoint;
                                logState(5, builder.append(ep != null ? ep.label : "").append(" ")
                                        .append(SipEngine.formatInt(zeroReadCount)).toString());
                            } else {
                                int logCount = zeroReadLogCount + 1;
                                zeroReadLogCount = logCount;
                                if ((logCount < 4 || logCount % 20 == 0) && level >= 5) {
                                    logState(5, "EVENT, audio recording read zero (" + SipEngine.formatInt(zeroReadLogCount) + " "
                                            + SipEngine.formatInt(zeroReadCount) + ") " + SipEngine.formatInt(bytesRead));
                                }
                            }
                            reopened = false;
                        }
                    } else {
                        reopened = false;
                    }
                } else {
                    // wideband capture delivers nothing for too long: fall back to narrowband
                    int state = audioRecord.getState();
                    StringBuilder builder = new StringBuilder()
                            .append("EVENT, no rec data availableB. reopen with narrowband ")
                            .append(SipEngine.formatInt(zeroReadCount)).append(" opened: ").append(SipEngine.formatBool(opened))
                            .append(", count: ").append(SipEngine.formatInt(bytesRead)).append(" for buffsize ")
                            .append(SipEngine.formatInt(bufferSize)).append(", allocsize: ").append(SipEngine.formatInt(allocSize))
                            .append(", offset: ").append(SipEngine.formatInt(readOffset)).append(", max: ")
                            .append(SipEngine.formatInt(bufferSize - readOffset)).append(", state: ").append(SipEngine.formatInt(state))
                            .append(", ep: ");
                    Endpoint ep = endpoint;
                    logState(5, builder.append(ep != null ? ep.label : "").toString());
                    reopenReason = -24;
                    sampleRate = 8000.0F;
                    reopen(2);
                    zeroReadCount = 0;
                    reopened = true;
                }
                stage = 181;
                // Consecutive zero reads back off more and more, with longer pauses past 64 and
                // 128, so a dead recorder does not spin the thread.
                if (zeroReadCount > 3 && !reopened && !stopRequested) {
                    Thread.sleep(0L, 1);
                    if (zeroReadCount > 64) {
                        Thread.sleep(1L, 1);
                        if (zeroReadCount > 128) {
                            Thread.sleep(1L, 1);
                        }
                    }
                }
                stage = 182;
                return true;
            }
            if (count > 0 && engine.logLevel >= 12) {
                logState(5, "EVENT, audio recording read succ " + SipEngine.formatInt(bytesRead));
            }
            // A read can return less than a frame. Bytes build up at readOffset until bufferSize
            // is reached. Example: with bufferSize 640 a read of 400 sets readOffset 400. The next
            // read may take at most 240; on 640 in total bytesRead becomes 640 and readOffset goes
            // back to 0.
            int offset = readOffset;
            int total = bytesRead + offset;
            if (total < bufferSize) {
                // partial frame: keep collecting until the buffer is full
                stage = 19;
                if (engine.logLevel >= 5) {
                    logState(5, "EVENT, not enough rec data available." + SipEngine.formatInt(readOffset) + " "
                            + SipEngine.formatInt(bytesRead) + " " + SipEngine.formatInt(bufferSize));
                }
                readOffset += bytesRead;
                if (zeroReadCount > 3 && !stopRequested) {
                    Thread.sleep(0L, 1);
                    if (zeroReadCount > 64) {
                        Thread.sleep(1L, 1);
                        if (zeroReadCount > 128) {
                            Thread.sleep(1L, 1);
                        }
                    }
                }
                return true;
            }
            if (offset > 0) {
                bytesRead = total;
                readOffset = 0;
            }
            stage = 20;
            step = 100017;
            // "rec2" is reported once, for the first full frame while the endpoint callState is
            // from 12 up to but not including 15. recIssueLevel 3 keeps it from repeating.
            if (recIssueLevel < 3) {
                Endpoint ep = endpoint;
                if (ep != null && ep.callState >= 12 && endpoint.callState < 15) {
                    recIssueLevel = 3;
                    engine.reportAudioIssue("rec2");
                }
            }
            lastReadTime = SipEngine.now();
            zeroReadCount = 0;
            // An odd count is trimmed by one byte so only whole 2-byte samples are passed on.
            if (bytesRead % 2 != 0) {
                if (engine.logLevel >= 7) {
                    logState(7, "EVENT, audio rec is not even " + SipEngine.formatInt(bytesRead));
                }
                bytesRead--;
            }
            recordedPackets += 1L;
            intervalPackets += 1L;
            if (firstRecordTime == 0L) {
                firstRecordTime = SipEngine.now();
            }
            if (intervalStartTime == 0L) {
                intervalStartTime = SipEngine.now();
            }
            checkFrameInterval();
            // The stop request is checked once more before the frame is handed on;
            // preprocessExtern's result then decides whether the loop continues.
            if (stopRequested) {
                return false;
            }
            byte[] data = buffer;
            return preprocessExtern(bytesRead, data);
        } catch (Throwable e) {
            // Every Throwable, including an interrupted sleep or a read on a recorder that is not
            // set up, goes here. handleRunError's result decides whether the thread goes on.
            return handleRunError("ARecord_Read (" + SipEngine.formatInt(step) + ")", e);
        }
    }
}
