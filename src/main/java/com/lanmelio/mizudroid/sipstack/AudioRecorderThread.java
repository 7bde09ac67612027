package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;

public final class AudioRecorderThread extends Thread {

    public static int openCount;

    public boolean active2 = false;
    public AudioRecord audioRecord = null;
    public Endpoint endpoint = null;
    public CodecHolder codecHelper = null;
    public GsmCodec audioCodec = null;
    public int sampleCount = 0;
    public float sampleRate = 8000.0F;
    public float lastSampleRate = 8000.0F;
    public int channelCount2 = 1;
    public SipEngine engine = null;
    public boolean active = true;
    public VadRecorder lastError = null;
    public long endTimestamp = 0L;
    public boolean reopenPending = false;
    public int reopenCount = 0;
    public boolean needsRestart = false;
    public String deviceName = "";
    public String deviceName2 = "";
    public boolean echoCancel = false;
    public int openState = 0;
    public Endpoint pendingEndpoint = null;
    public int audioSource = 0;
    public int minParam = 999;
    public int bufferSize2 = 999;
    public volatile int stage = 0;
    public long startTime = 0L;
    public int errorCount = 0;
    public final int channelCount;
    public AudioQueue eventListener;

    /////////////////////////////////////
    //Close Recorder
    /////////////////////////////////////
    public final void closeLine(boolean closeDevice) {
        try {
            // ignore repeated close requests while a close is still in progress
            if (endTimestamp != 0L && SystemClock.elapsedRealtime() - endTimestamp < 4000L) return;
            endTimestamp = SystemClock.elapsedRealtime();
            active2 = false; boolean done;
            // A recorderCloseMode above 2 keeps the device open even when the caller asks to close
            // it.
            if (closeDevice && engine.recorderCloseMode > 2) closeDevice = false;

            if (audioRecord != null && engine != null && engine.asyncAudioClose) {
                // close on a helper thread and wait a limited time for it
                AsyncTaskThread closeTask = new AsyncTaskThread(engine);
                closeTask.taskType = 16;
                closeTask.payload = this; closeTask.playback = closeDevice;
                closeTask.start();
                // Shorter wait while the engine terminates (500 ms instead of 2200 ms); the close
                // may still be running when this returns.
                if (engine.isTerminating) {
                    closeTask.waitFor(500L);
                } else closeTask.waitFor(2200L);

                done = true;
            } else {
                closeLine();
                done = false;
            }

            if (endpoint != null && endpoint.audioEffect != null) {
                endpoint.audioEffect = null;
                done = true;
            }
            if (endpoint != null && endpoint.aec != null) {
                try {
                    endpoint.aec.destroy();
                } catch (Throwable exIgnor) {
                }

                endpoint.aec = null; done = true;
            }
            active2 = false;

            if (done) log(5, "EVENT,audiorecorder closeline finished");
        } catch (Throwable exIgnor) {
            if (engine != null)  engine.logException(2, "audiorecorder.CloseLine", exIgnor);
        }
        // Cleared after a completed close, so the 4 s guard only blocks calls that overlap a
        // running close.
        endTimestamp = 0L;
    }
/////////////////////////////////////
    //ReOpen Recorder
    /////////////////////////////////////
    public final void reopen(int samplesPerChannel) {
        try {

            // Both tests reduce to reopenCount >= 20, so the 20th call and every later one is
            // skipped; the error is logged only once, at exactly 20.
            if ((++reopenCount) == 20 || reopenCount >= 20) {
                if ((reopenCount) == 20) {
                    log(5, "ERROR,skipping reopen because too many");
                }
                return;
            }

            log(3, "EVENT,reopen audio recorder with samplerate "+Float.toString(sampleRate)+" old was "+Float.toString(lastSampleRate));
            needsRestart = true;
            reopenPending= false;
            engine.recorderOpened = false;
            startTime = 0L;
            initBuffers();

            closeLine(false);

            // An endpoint state of 15 or more means it has terminated, so stop without reopening
            // and clear needsRestart.
            if (endpoint != null && endpoint.state >= 15) {
                log(5, "EVENT,ep terminated");  needsRestart = false; return;
            }

            boolean ok = false; if (audioRecord != null) SipEngine.sleep(1L);
            // Up to 7 attempts, passing the attempt index to openRecorder, with a 100 ms pause
            // after the third failure.
            for (int i = 0; i< 7; i++) {
                if (openRecorder(endpoint, i, true, samplesPerChannel)) {
                    onRecorderReopened();
                    ok = true;
                    break;
                }
                if (endpoint != null && endpoint.state >= 15) {	log(5, "EVENT,ep terminated");	needsRestart = false; return; }
                if (i == 2) SipEngine.sleep(100L); // wait for cleanup to finish
            }
            if (endpoint != null && endpoint.state >= 15) {	log(5, "EVENT,ep terminated");	needsRestart = false; return; }
            // Wideband failed on every attempt, so fall back to 8000 Hz and store the -20 channel
            // setting both locally and on the engine.
            if (!ok && sampleRate > 9000.0F) {
                log(4, "WARNING,reopen retry with narrowband");
                channelCount2 = -20;
                engine.recordChannelSetting = -20;
                sampleRate = 8000.0F;
                for (int i = 0; i< 7; i++) {
                    if (openRecorder(endpoint, i, true, samplesPerChannel)) {
                        onRecorderReopened();
                        break;
                    }
                    if (endpoint != null && endpoint.state >= 15) {	log(5, "EVENT,ep terminated");	needsRestart = false; return; }
                    if (i == 2) SipEngine.sleep(100L); // wait for cleanup to finish
                }
            }
            // Every exit path clears needsRestart, including the exception path.
            startTime = 0L; needsRestart = false;
        } catch (Throwable exIgnor)	{
            engine.logException(2, "audiorecorder.ReOpen", exIgnor); needsRestart = false;
        }
    }

    /////////////////////////////////////
    //Create Recorder
    /////////////////////////////////////
    public final boolean openRecorderWithDevice(int source, int samplesPerChannel, int bufferParam, Endpoint ep) {
        try {
            stage = 309401;
            deviceName = engine.recordingDevice;
            startTime = 0L;

            // first try the configured recording device, then fall back to the previous one
            if (source == 5) {
                stage = 309402; String dev = engine.getRecordingDevice(0);
                if (dev.length() > 0 && !dev.equals(engine.recordingDevice)) {
                    stage = 309403; String oldDev = engine.recordingDevice; engine.recordingDevice = dev;
                    log(5, "EVENT,try using audio recording device ".concat(dev));
                    deviceName2 = dev;
                    stage = 309404;
                    boolean la = openRecorderWithDevice(0, samplesPerChannel, bufferParam, ep);
                    stage = 309405;
                    if (la) return la;
                    engine.recordingDevice = oldDev; deviceName2 = oldDev;
                }
            }

            stage = 3094016;
            int mode = engine.audioThreadMode;
            // Modes other than 1 and 3 open the recorder directly on the calling thread.
            if (mode != 1 && mode != 3) {
                needsRestart = true;
                stage = 309409;
                boolean la = openRecorder(ep, source, false, samplesPerChannel);
                stage = 309410;
                if (la) {
                    // Static counter of successful direct opens, shared by all instances.
                    openCount++;
                    echoCancel = false; lastError = null;
                } else {
                    echoCancel = true;
                }
                needsRestart = false;
                startTime = 0L;
                return la;
            }

            // in these modes another thread opens the recorder; wait until it reports back
            stage = 309407;
            SystemClock.elapsedRealtime();
            pendingEndpoint = endpoint;
            audioSource = source;
            minParam = samplesPerChannel;
            bufferSize2 = bufferParam;
            openState = 1;
            stage = 309408;
            // 200 polls of 50 ms each is the 10 s limit.
            for (int z = 0; z < 200; z++) { // max 10 secs
                SipEngine.sleep(50L);
                if (engine.isStopping || engine.isTerminating || openState > 2) {
                    break;
                }
            }
            if (openState == 3) {
                return true;
            }
        } catch (Throwable tex) {
            engine.logException(3, "audiorecorder.OpenExExEx", tex);
        }

        // Reached on timeout, on failed or cancelled handoff, and after an exception.
        needsRestart = false;
        return false;
    }
}
