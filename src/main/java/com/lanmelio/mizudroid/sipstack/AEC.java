/*
 * Runs an echo canceller for one media stream. The thread's run method loads and initialises one
 * backend: a native Speex context per instance slot, a Mediaench context when one is attached, or
 * a pure Java adaptive filter. It then idles until stopped and releases that backend. Separately,
 * storeReceivedAudio appends far-end playback bytes to playbackBuffer and trims them against a
 * sample-rate dependent limit. processRecordedLocal queues microphone frames in recBuffer, pairs
 * the oldest queued frame with the oldest playback bytes and runs the backend on them. Both audio
 * paths and destroy lock playbackBuffer, and each re-checks initialised inside the lock; until
 * init succeeds, recorded audio passes through unchanged.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;


/**
 * Thread whose run method only performs init, waits for stopped and then calls destroy. The audio
 * methods are not called from run, and they work on the public fields below, which hold all of the
 * canceller's state.
 */
public class AEC extends Thread
{
    /**
     * Used in the thread name and log lines; the instance named "play" does not overwrite a
     * non-empty owner.aecStatus.
     */
    public String name = " ";
    /**
     * Taken from parent in the constructor and dereferenced without null checks in configure, run,
     * init and both audio paths, so it must be set before those are used.
     */
    public SipEngine owner=null;
    public MediaStream parent=null;

    /**
     * Backend modes stored by configure and read by init. echoMode >= 1 also enables the buffered
     * echo path in processRecordedLocal.
     */
    public int echoMode=0;
    public int denoiseMode=0;
    public int agcMode=0;
    /**
     * Copied into silenceSuppress by init; configure alone does not change silence handling for an
     * instance that is already running.
     */
    public int silenceMode=0;
    public int playbackValue=0;
    public float volumeIn=1.0F;
    /**
     * Selects the playback buffer limit and trim chunk sizes in storeReceivedAudio, and is passed
     * as an int to the backend init.
     */
    public double sampleRate = 8000;
    public int frameSize = 320;
    /**
     * Tap count of the Java adaptive filter. It must be even, because the filter loops step by 2
     * and read index t+1. It must be at most 1920, since the histories are read up to index 80 +
     * frameLength - 1 < 2000.
     */
    public int frameLength = 1920;
    /**
     * Number of recorded frames that must be queued before processing starts; this sets the
     * near/far alignment depth.
     */
    public int prebufferFactor = 3;
    /**
     * Consecutive recorded frames that found fewer playback bytes than the frame length; reset
     * when a frame finds enough.
     */
    public int underflowStreak = 0;
    /**
     * Grows only while recordings arrive within 500 ms of an overflow and stops growing at 3. When
     * both streaks exceed 1, storeReceivedAudio enlarges the limit by 30% for that call.
     */
    public int overflowStreak = 0;
    public boolean initialised = false;
    /**
     * Backend instance slot, cycled from 1 to 7 through owner.aecInstanceCounter in init.
     */
    public int speexId = 0;
    /**
     * Stays -1 until init copies silenceMode. A positive value turns backend results of 0 into
     * silence (return 0).
     */
    public int silenceSuppress = -1;
    /**
     * True when the Java filter is the backend. destroy also sets it so that a second release
     * skips the native destroy.
     */
    public boolean useJavaAec = false;

    public Mediaench mediaench=null;

    /**
     * Running DC estimates for the microphone (A) and playback (B) samples, each updated with
     * coefficient 0.01 per sample.
     */
    public final DcFilter echoStateA = new DcFilter();
    public final DcFilter echoStateB = new DcFilter(); 
    /**
     * 18-tap FIR applied to the DC-removed microphone sample before the echo estimate is
     * subtracted.
     */
    public final FirFilter filterHistory = new FirFilter();
    /**
     * First-order recursive filters: A prefilters the playback reference, B filters the residual
     * used as the adaptation error.
     */
    public final IirFilter filterA = new IirFilter(this);
    public final IirFilter filterB = new IirFilter(this);
    public final double gainScale = 1.0;
    /**
     * Fast (0.01) level trackers of filtered mic and reference magnitudes; both must reach 10
     * before the filter adapts.
     */
    public double avgPowerIn = 6.0;
    public double avgPowerOut = 6.0;
    /**
     * Slow (0.00005) level trackers; combined with the fast ones they form the double-talk ratio
     * that scales the step size.
     */
    public double avgSlowIn = 3.0;
    public double avgSlowOut = 3.0;
    /**
     * Samples left during which the echo estimate is subtracted. It is reloaded to 480 while the
     * reference is active (60 ms at 8000 Hz); when it runs out the weights are zeroed.
     */
    public int adaptCountdown = 0;
    /**
     * Sliding windows of raw and prefiltered reference samples. The newest sample is at
     * historyIndex and older ones follow at higher indices, so 80 spare slots plus up to 1920 taps
     * fit in 2000.
     */
    public final double[] inputHistory = new double[2000];
    public final double[] outputHistory = new double[2000];
    /**
     * Adaptive filter taps. They start at 1920 entries and are replaced by a zeroed array of
     * frameLength entries each time adaptCountdown expires.
     */
    public double[] weights = new double[1920];
    /**
     * Write position, counting down from 80 to 0. Below 0 the window is shifted up by 81 and
     * writing restarts at 80, which avoids a shift on every sample.
     */
    public int historyIndex = 80;
    /**
     * Running sum of squares over the prefiltered reference window, used to normalise the weight
     * update.
     */
    public double energySum = 0;

    /**
     * Playback buffer limits in bytes, chosen by sample rate; bufMax is also the hard cap checked
     * alongside maxBufferLen.
     */
    public final int bufSmall = 2000;
    public final int bufMedium = 3000;
    public final int bufLarge = 4000;
    public final int bufXLarge = 8000;
    public final int bufMax = 12000;
    /**
     * Holds bufMax*2+1024 = 25024 bytes of far-end audio with the oldest bytes at index 0. It also
     * serves as the lock shared by both audio paths and destroy.
     */
    public final byte[] playbackBuffer = new byte[bufMax * 2 + 1024];
    public int playbackLength = 0;

	
	/**
	 * Length of the previous stored packet. It seeds the trim chunk size and detects a steady
	 * packet size on overflow.
	 */
	public int lastStoreLength=0;
    /**
     * Pressure counter for shrinking the playback buffer: overflows add 50, half-full calls add 1,
     * a low fill resets it to 0, and a playback underrun forces it to -100.
     */
    public int shrinkCounter=0;
	/**
	 * Last time the playback buffer was cut because of an overflow; shrinkCounter is only reset
	 * when no overflow happened in the last 3 s.
	 */
	public long lastOverflowTime=0;
    public long lastShrinkTime=0;
    /**
     * Set when a recorded frame finds too little playback; shrinks wait 5 or 7 s after it.
     */
    public long lastRecordTime=0;
    /**
     * Limits the underrun log to one line per 2 s; restart is logged when playback becomes
     * sufficient again.
     */
    public long lastUnderrunTime=0; //for ProcessRecordedLocal buffer not enough message
    public int recCounter=0;
    /**
     * Counts underrun episodes. More than 14 makes the buffer limit grow once, and 450 consecutive
     * good frames reset it.
     */
    public int notEnoughCount=0;
    public boolean firstRecord=true;
    /**
     * Recomputed from the sample rate on every store call, so changes made elsewhere last only
     * until the next packet arrives.
     */
    public int maxBufferLen = bufSmall;
    /**
     * Cleared after the one-time trim of the playback buffer to two frames, done at the first
     * frame that has enough playback bytes.
     */
    public boolean firstRecPending=true;
    /**
     * Once set, every later store call doubles the default limit; e.g. 8000 Hz with an audio track
     * gives 3000 * 2 = 6000 bytes.
     */
    public boolean bufferIncreased=false;
 
    public long lastLogTime=0;

    public boolean firstStoreCall=true;

    /**
     * Timing statistics accumulated only at log level 5 or higher and printed as averages by
     * destroy.
     */
    public long receivedCount=0;
    public long receivedTotalTime=0;
    public long storeStartTime=0;
    public long storeElapsed=0;
    public long processCount=0;
    public long processTotalTime=0;
    public long processStartTime=0;
    public long processElapsed=0;

    /**
     * Usable capacity of the recorded-frame queue, kept below the 16000-byte array.
     */
    public final int recBufferSize = 15680;
    public final byte[] recBuffer = new byte[16000];
    public int recBufferLen = 0;
	
	public int underflowCounter=0;
    /**
     * Placeholder far-end buffer passed with delay 0 when a frame is processed without a playback
     * reference.
     */
    public final byte[] dummyOut  = new byte[32];
    /**
     * Set by the first valid recorded frame; until then oversized playback packets are not cut and
     * many errors are not counted.
     */
    public boolean playbackSeen = false;

    /**
     * Work copies of the near and far frame. They only grow, to len+32 bytes, when a longer frame
     * arrives.
     */
    public byte[] echoIn = null;
    public byte[] echoOut = null;
    public int echoBufferCap = 0;

    public boolean firstProcessLog = true;
    public int storeCallCount=0;
    public int inputChangeCount = 0;
    public boolean silenceState = true;  // true while talking, false after silence was detected
	
    /**
     * Polled every 500 ms by run. destroy also sets it, so stopping can take up to half a second.
     */
    public volatile boolean stopped = false;

	
	
	

/**********************************************************************************
SoreReceivedAudio and ProcessRecordedLocal
***********************************************************************************/

    public AEC(MediaStream ep,String t){
        // The thread name is "AEC " plus the given tag.
        super("AEC "+t);
        parent=ep;
        name=t;
        // owner and its frame settings are inherited from the stream; without a stream, owner
        // stays null and the defaults remain.
        if(ep!=null) owner=ep.owner;
        if(owner !=null){
            frameLength = owner.aecFrameLength;
            prebufferFactor = owner.aecPrebufferFactor;
        }
    }

    /**
     * Stores the settings that init reads, so it has to run before the thread starts for them to
     * apply. A rate or frame size of 0 or less keeps the previous value. Returns 0 only when the
     * owner already recorded an AEC failure, and 1 otherwise.
     */
    public final int configure(int playback,int denoise,int agc,int echo,int silence,float volume,int ratein,int framesize){
        echoMode = echo;
        denoiseMode = denoise;
        agcMode = agc;
        silenceMode = silence;
        playbackValue = playback;
        if (ratein > 0) sampleRate = ratein;
        volumeIn= volume;
        if (framesize > 0) frameSize =framesize;

        if (owner.aecFailed) return 0;

        if(owner.logLevel>=5){
            if(parent!=null) 
                owner.writeLog(5,"EVENT,new aec "+name+" for playback: "+Integer.toString(playback)+
                ", denoise: "+Integer.toString(denoise)+", agc: "+Integer.toString(agc)+", echo: "+Integer.toString(echo)+
                ", silence: "+Integer.toString(silence)+", denoise: "+Integer.toString(denoise)+
                ", volumein: "+Float.toString(volume)+", rate: "+Integer.toString(ratein)+", framesize: "+Integer.toString(framesize)+", ep: "+parent.endpointName+" "+parent.status,false);
            else
                owner.writeLog(5,"EVENT,new aec "+name+" for playback: "+Integer.toString(playback)+
                ", denoise: "+Integer.toString(denoise)+", agc: "+Integer.toString(agc)+", echo: "+Integer.toString(echo)+
                ", silence: "+Integer.toString(silence)+", denoise: "+Integer.toString(denoise)+
                ", volumein: "+Float.toString(volume)+", rate: "+Integer.toString(ratein)+", framesize: "+Integer.toString(framesize)+", ep: null",false);
        }

        return 1;
    }

    /**
     * Performs init and signals start, then sleeps until stopped; on any exit it logs and
     * destroys.
     */
    @Override
    public final void run(){
        // Stays 0 until init and onAecStarted have finished, so only exceptions during startup are
        // reported through handleException.
        int i=0;

        try{
        owner.threadStarted("aec");
        owner.threadCheckpoint("aec1");

        if(owner.logLevel>=5) owner.writeLog(5, "EVENT,aec thread started "+name, false);
        
		// Shared init timestamp: set when zero, and cleared after init unless its value is 1.
		if(owner.aecInitTime==0l){
			owner.aecInitTime=SystemClock.elapsedRealtime();
		}
            // Serialises init across instances of the same owner, which share and increment
            // aecInstanceCounter.
            synchronized(owner.aecInitLock) {
                init();
            }
		if(owner.aecInitTime!=0l && owner.aecInitTime!=1l){
			owner.aecInitTime=0l;
		}
        // The playback instance does not replace a status line that is already set; other
        // instances always do.
        if(owner.aecStatus.length()<1 || !name.equals("play")) owner.aecStatus=	name+" aec: "+Integer.toString(echoMode)+
            ", denoise: "+Integer.toString(denoiseMode)+", agc: "+Integer.toString(agcMode)+", silencesupress: "+Integer.toString(silenceMode);
        if(owner.logLevel>=5) owner.writeLog(5, "EVENT,aec thread initialised "+owner.aecStatus, false);
        
        i=1;
        owner.onAecStarted();

        // Idle loop; all audio work happens in the methods called on this object from outside run.
        while (!stopped) {
            Thread.sleep(500);
        }
		 
        }catch(Throwable t){
            if(i==0){
                try{
                    if(owner!=null) owner.handleException(3,"aec.run", t);
                }catch(Throwable th){
                    SipEngine.fatalLog("FATALCATCH: j6g5yft34rc");
                    return;
                }
            }
        }
        // Runs both after a normal stop and after an exception, so the backend is released either
        // way.
        try{
            if(owner!=null && owner.logLevel>=5) owner.writeLog(5, "EVENT,aec thread terminated", false);
            destroy();

            stopped = true;
        }catch(Throwable th){
        }
    }

    /**
     * Releases the backend once. A second call only sets stopped, because initialised is cleared
     * first.
     */
    public final void destroy(){
        try{
            if(initialised) {
                initialised = false;
                if (owner != null && owner.logLevel >= 5)
                    owner.writeLog(5, "EVENT,aec destory", false);

                // Prints average store and process times in milliseconds, then clears the
                // statistics.
                if (owner != null && owner.logLevel >= 5 && receivedCount>0) {
                    owner.writeLog(5, "EVENT,aec SoreReceivedAudio avgtime: "+Long.toString(receivedTotalTime/receivedCount), false);
                    receivedCount=0;
                    receivedTotalTime=0;
                }
                if (owner != null && owner.logLevel >= 5 && processCount>0) {
                    owner.writeLog(5, "EVENT,aec ProcessRecordedLocal avgtime: "+Long.toString(processTotalTime/processCount), false);
                    processCount=0;
                    processTotalTime=0;
                }

                // Held on playbackBuffer so a processing call that locked it first finishes before
                // the backend is destroyed. Only the Mediaench context is released when one is
                // attached, otherwise the native one unless the Java filter is active.
                try {
                    synchronized(playbackBuffer) {
                        if(mediaench!=null){
                            useJavaAec=true;
                            int speexId=this.speexId;
                            if(mediaench.loadState>=3) Mediaench.GMizuSpeexDestroy(speexId);
                            mediaench=null;
                        }else if(!useJavaAec){
                            useJavaAec=true;
                            MizuSpeexDestroy(speexId);
                        }
                    }
                }catch(Throwable th){
                }
            }
            stopped = true;
        }catch(Throwable th){
        }
    }
	
  
    /**
     * Picks and initialises a backend. It returns early when already initialised or after an
     * owner-wide failure. Success sets initialised and owner.aecType; failure leaves audio passing
     * through.
     */
    public final void init()
    {
        // Progress marker included in exception logs to show which step failed.
        int dummyStage=0;
        try
        {
            if (initialised) return;

            if(owner.logLevel>=5) owner.writeLog(5, "EVENT,mediaench and aec instance init"+"x", false);

            if(owner.aecFailed) return;
            dummyStage=1;
            // Cycles the slot over 1 to 7: a counter at 7 becomes 8 and is reset to 1, so an
            // eighth live instance shares slot 1.
            owner.aecInstanceCounter++;
            if (owner.aecInstanceCounter >= 8) owner.aecInstanceCounter = 1;
            speexId=owner.aecInstanceCounter;

            // Clears any pause so the new instance processes audio immediately.
            owner.aecPausedUntil=0l;

            silenceSuppress = silenceMode;
            // Cleared here so the native or Mediaench path is tried first; the Java filter is
            // chosen only by the fallback below.
            useJavaAec=false;
            dummyStage=1;
            int initResult;
            try{
                boolean doAndroid=SipEngine.androidMediaench;
                if (owner.logLevel >= 5) owner.writeLog(5, "EVENT,use android mediaench for aec " + Integer.toString(Mediaench.globalState), false);
                dummyStage=2;

                long dld = SystemClock.elapsedRealtime();
                // Load time above 10 s is only logged as a warning.
                System.loadLibrary("speex_jni");
                if (SystemClock.elapsedRealtime() - dld > 10000){
                    dummyStage=3456;
                    if (owner.logLevel >= 5) owner.writeLog(5, "WARNING,aec download took too much time to complete " + Long.toString(SystemClock.elapsedRealtime()-dld), false);
                }
                if (owner.logLevel >= 5) {
                    dummyStage=3;
                    owner.writeLog(5, "EVENT,mediaench and aec init"+"ex", false);
                }

                // With a Mediaench object attached, its context is initialised only once its
                // loadState reaches 3; otherwise initResult stays 0.
                if (mediaench !=null){
                    dummyStage=301;
                    initResult = 0;
                    try {
                        if (mediaench.loadState >= 3) initResult = Mediaench.GMizuSpeexInit(speexId, playbackValue, denoiseMode, agcMode, echoMode, silenceMode, volumeIn, (int) sampleRate, frameSize);
                    } catch (Throwable th) {
                        mediaench.owner.handleException(3, "mediaench.SpeexInit", th);
                    }
                }else if(useJavaAec){
                    initResult = 1;
                }else {
                    dummyStage=302;
                    initResult = MizuSpeexInit(speexId, playbackValue, denoiseMode, agcMode, echoMode, silenceMode, volumeIn, (int) sampleRate, frameSize);
                }
            }catch(Throwable t){
                mediaench=null;
                if(owner.logLevel>3) owner.logException(3, "mediaench and aec InitInner "+Integer.toString(dummyStage),t);
                initResult = 0;
            }
            dummyStage=4;

            // A failed native init falls back to the Java filter only when the performance index
            // exceeds 2700; otherwise the instance stays uninitialised.
            if(initResult <= 0 && owner.getPerformanceIndex(true) > 2700){
                mediaench=null;
                useJavaAec=true;
                if(owner.logLevel>=5) owner.writeLog(5, "EVENT,failback to java aec b", false);
                initResult=1;
            }
            dummyStage=5;
            if(owner.logLevel>=5) owner.writeLog(5,"EVENT,mediaench and aec instance "+Integer.toString(speexId)+" type "+
                    (mediaench!=null ? "winaudio" : useJavaAec ? "java" : "android")+ " "+
                    (initResult > 0 ? "loaded successfully" : "failed to load")+" (code "+Integer.toString(initResult)+")", false);
            if(initResult > 0) {
                owner.aecType = 2;
                initialised = true;
            }
        }catch(Throwable t){
            owner.aecFailed =true;
            if(owner.logLevel>3) owner.logException(3, "mediaench and aec Init "+Integer.toString(dummyStage),t);
        }
    }


    // Java echo canceller: adaptive filter that subtracts the estimated echo of the playback signal
    public final int processJavaEcho(byte[] buf, int len, byte[] echo) {
        // buf holds the microphone frame and echo the playback reference. Each 16-bit sample is
        // processed in order and the result is written back into buf; an odd trailing byte is
        // ignored.
        for (int i = 0; i < len / 2; i++) {
            int idx = (i * 2);
            int sample = PcmUtil.readSample(idx, buf);
            int sample2 = PcmUtil.readSample(idx, echo);
            if (sample > 32767) sample = 32767;
            else if (sample < -32767) sample = -32767;
            if (sample2 > 32767) sample2 = 32767;
            else if (sample2 < -32767) sample2 = -32767;

            double cleanedEcho = (double) sample2;
            double inSample = (double) sample;
            double cleanedRef = inSample;

            // Subtracts a running mean from both signals to remove DC before filtering and level
            // tracking.
            echoStateA.mean += (inSample - echoStateA.mean) * 0.01;
            cleanedRef = inSample - echoStateA.mean;

            echoStateB.mean += ((double) sample2 - echoStateB.mean) * 0.01;
            cleanedEcho = (double) sample2 - echoStateB.mean;

            // Shifts the 18-sample FIR history and inserts the newest mic sample; the dot product
            // is split into even and odd taps.
            System.arraycopy(filterHistory.history, 0, filterHistory.history, 1, 17);
            filterHistory.history[0] = cleanedRef;

            double out1 = 0;
            double out2 = 0;
            for (int t = 0; t < 18; t += 2) {
                out1 += filterHistory.coefficients[t] * filterHistory.history[t];
                out2 += filterHistory.coefficients[t + 1] * filterHistory.history[t + 1];
            }
            double aec = (out1 + out2) * gainScale;

            double absMax = Math.abs(aec);
            avgPowerIn += (absMax - avgPowerIn) * 0.01;
            absMax = Math.abs(cleanedEcho);
            avgPowerOut += (absMax - avgPowerOut) * 0.01;

            double absSlow = Math.abs(aec);
            avgSlowIn += (absSlow - avgSlowIn) * 0.00005;
            absSlow = Math.abs(cleanedEcho);
            avgSlowOut += (absSlow - avgSlowOut) * 0.00005;

            double stepSize = 0;
            // Double-talk control. ratio compares mic-to-reference level on the fast trackers with
            // the same ratio on the slow ones. Below 1 the step is 1, between 1 and 2.5 it falls
            // linearly to 0, and above 2.5 adaptation stops; e.g. ratio 1.75 gives 1 - 0.75*0.667
            // = 0.5.
            if (avgPowerOut >= 10.0 && avgPowerIn >= 10.0) {
                double varIn = avgPowerIn * avgSlowOut;
                double varRef = avgPowerOut * avgSlowIn;
                double ratio = varIn / varRef;
                stepSize = 1.0;
                if (!(ratio < 1.0)) {
                    if (!(ratio > 2.5)) stepSize = 1.0 + (ratio - 1.0) * (-0.6666666666666666);
                    else stepSize = 0;
                }
            }

            // While the reference is active the echo estimate stays on. About 480 samples after it
            // fades, the taps are zeroed so stale weights do not act on the next burst.
            if (avgPowerOut >= 10.0) {
                adaptCountdown = 480;
            } else if (adaptCountdown > 1) {
                adaptCountdown--;
            } else if (adaptCountdown == 1) {
                adaptCountdown--;
                weights = new double[frameLength];
            }

            // Stores the raw reference for the echo estimate and its recursive-filtered version
            // for adaptation, both at the current window position.
            inputHistory[historyIndex] = cleanedEcho;
            double filtered = filterA.gainIn * cleanedEcho + filterA.gainPrevIn * filterA.prevIn + filterA.gainPrevOut * filterA.prevOut;
            filterA.prevIn = cleanedEcho;
            filterA.prevOut = filtered;
            outputHistory[historyIndex] = filtered;

            // The echo estimate is the dot product of the taps with the reference window starting
            // at the newest sample, subtracted from the filtered mic sample.
            if (adaptCountdown > 0) {
                double s1 = 0;
                double s2 = 0;
                for (int t = 0; t < frameLength; t += 2) {
                    s1 += weights[t] * inputHistory[t + historyIndex];
                    s2 += weights[t + 1] * inputHistory[t + historyIndex + 1];
                }
                aec -= s1 + s2;
            }

            // The residual passes through filterB, and the result drives the weight update.
            double out = filterB.gainIn * aec + filterB.gainPrevIn * filterB.prevIn + filterB.gainPrevOut * filterB.prevOut;
            filterB.prevIn = aec;
            filterB.prevOut = out;

            // Updates the window energy in O(1): it adds the square of the newest filtered sample
            // and subtracts the one leaving the frameLength window.
            double v1 = outputHistory[historyIndex];
            double v2 = outputHistory[historyIndex + frameLength - 1];
            energySum = v1 * v1 - v2 * v2 + energySum;

            // Normalised LMS step: each tap moves by its filtered reference sample times step *
            // error / window energy.
            if (stepSize > 0) {
                double update = stepSize * out / energySum;
                for (int t = 0; t < frameLength; t += 2) {
                    weights[t] += outputHistory[historyIndex + t] * update;
                    weights[t + 1] += outputHistory[historyIndex + t + 1] * update;
                }
            }

            // When the index drops below 0, the newest frameLength-1 samples are moved to 81
            // onward and writing resumes at 80, keeping the window contiguous.
            historyIndex--;
            if (historyIndex < 0) {
                historyIndex = 80;
                System.arraycopy(inputHistory, 0, inputHistory, 81, frameLength - 1);
                System.arraycopy(outputHistory, 0, outputHistory, historyIndex + 1, frameLength - 1);
            }

            // Rounds the residual to a 16-bit sample within ±32767 and overwrites the mic sample
            // in place. Returns len, so the whole frame is always reported as output.
            double clamped = aec;
            if (clamped > 32767) clamped = 32767;
            else if (clamped < -32767) clamped = -32767;
            short shortVal = (short) Math.round(clamped);
            int clampedInt = (shortVal > 32767) ? 32767 : (shortVal < -32767) ? -32767 : shortVal;
            PcmUtil.writeSample(clampedInt, buf, i * 2);
        }

        return len;
    }

    /**
     * Only at log level 5 or higher: warns about calls over 400 ms and accumulates totals for
     * destroy.
     */
    public final void logStoreTime(){
        if(owner.logLevel>=5){
            storeElapsed= SystemClock.elapsedRealtime()-storeStartTime;
            if(storeElapsed>400){
                owner.putLog(3,"WARNING, aec SoreReceivedAudio took "+Long.toString(storeElapsed)+" msec");
            }
            receivedCount++;
            receivedTotalTime += storeElapsed;
        }
    }

    public final void logProcessTime(){
        if(owner.logLevel>=5){
            processElapsed= SystemClock.elapsedRealtime()-processStartTime;
            if(processElapsed>400){
                owner.putLog(3,"WARNING, aec ProcessRecordedLocal took "+Long.toString(processElapsed)+" msec");
            }
            processCount++;
            processTotalTime += processElapsed;
        }
    }

    /**
     * Appends a far-end packet to playbackBuffer. It returns without storing when not initialised,
     * when owner playback is off, or while a pause of mode 1 is active. Older bytes are trimmed or
     * discarded when the packet would exceed the limit.
     */
    public final void storeReceivedAudio(byte[] audio,int len,AudioOutput out){
        int dummyStage=0;
        try{
            dummyStage=1;
		
            if(!initialised) {
                if(owner.logLevel>4) owner.putLog(5,"WARNING,aec not initialised on SoreReceivedAudio "+SipEngine.intStr(len));
                return;
            }

            if (owner.aecPlayback == 0) return;
            if (owner.aecPausedUntil!= 0 && owner.aecPausedUntil> SipEngine.getTickCount() && owner.aecPauseMode==1){
                return;
            }
            storeStartTime=SipEngine.getTickCount();

            dummyStage=2;
            // Limit by rate: below 9000 Hz it is 2000 bytes without an audio track and 3000 with
            // one, 4000 below 17000, 8000 below 33000, and 12000 above.
            int defaultChunkSize = bufMedium;
            if(sampleRate<9000) {
                if(out.track==null) defaultChunkSize = bufSmall;
                else defaultChunkSize = bufMedium;
            } else if(sampleRate<17000){
               defaultChunkSize = bufLarge; 
            } else if(sampleRate<33000){
               defaultChunkSize = bufXLarge; 
            } else{
               defaultChunkSize = bufMax; 
            }

            dummyStage=3;
            if (bufferIncreased) defaultChunkSize*=2;
            if (maxBufferLen != defaultChunkSize) maxBufferLen = defaultChunkSize;

            // Both streaks above 1 raise the limit by 30% for this call only, e.g. 3000 to 3900.
            if (underflowStreak > 1 && overflowStreak > 1 && maxBufferLen < bufMax){
                maxBufferLen = maxBufferLen * 130 / 100;
            }

            // a packet bigger than the buffer limit: keep only its last maxBufferLen bytes
            int skipBytes = 0;
            dummyStage=22222;
            // Once recording has started, an oversized packet is cut to its newest maxBufferLen
            // bytes; skipBytes is the offset of those bytes in audio.
            if (len > maxBufferLen && playbackSeen){
                dummyStage=3333;
                owner.putLog(5, "EVENT,(" + name + ") aec buffer too big play packet received " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(maxBufferLen));
                skipBytes = len - maxBufferLen;
                len = maxBufferLen;
                owner.aecErrorCount++;
                dummyStage=3333;
            }
            if (firstStoreCall){
                firstStoreCall = false;
                if (owner.logLevel >= 5) owner.putLog(5, "EVENT,aec SoreReceivedAudio call with "+SipEngine.intStr(len)+". playback buffer length is " + SipEngine.intStr(playbackLength));
            }

            // chunk size used when trimming the playback buffer
            int clampedLen = len;
            if (lastStoreLength >= 80*2 && lastStoreLength <= 1920) clampedLen = lastStoreLength;
            if (sampleRate > 7000 && sampleRate < 9000 && clampedLen >= 240 * 2 && clampedLen % (240 * 2) == 0) clampedLen = 240*2;
            else if (sampleRate > 7000 && sampleRate < 9000 && clampedLen >= 160 * 2 && clampedLen % (160 * 2) == 0) clampedLen = 160 * 2;
            else if (sampleRate > 7000 && sampleRate < 9000 && clampedLen >= 80 * 2 && clampedLen % (80 * 2) == 0) clampedLen = 80 * 2;
            else if (sampleRate > 15000 && sampleRate < 17000 && clampedLen >= 320 * 2 && clampedLen % (320 * 2) == 0) clampedLen = 320 * 2;
            else if (sampleRate > 15000 && sampleRate < 17000 && clampedLen >= 320 * 2 && clampedLen % (160 * 2) == 0) clampedLen = 160 * 2;
            else if (sampleRate > 31000 && sampleRate < 33000 && clampedLen >= 640 * 2 && clampedLen % (640 * 2) == 0) clampedLen = 640 * 2;
            else if (sampleRate > 33000 && sampleRate < 70000 && clampedLen >= 1920 && clampedLen % 1920 == 0) clampedLen = 1920;
            if (clampedLen < 80) clampedLen = 80;
            else if (clampedLen > 1920) clampedLen = 1920;

            dummyStage=5;
            synchronized(playbackBuffer) {
                // Re-checked under the lock because destroy clears it before taking the same lock.
                if (initialised == false) return;
                dummyStage=6;

                // A packet that alone reaches the limit replaces the whole buffer.
                if ((len >= maxBufferLen || len > bufMax) && playbackSeen) {
                    dummyStage=7;
                    owner.putLog(5, "WARNING,aec buffer big play packet received " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(maxBufferLen));
                    playbackLength = 0;
                }else if (playbackLength + len >= maxBufferLen || playbackLength + len >= bufMax){
                    dummyStage=8;
                    // Counts overflows only while a recording has been seen in the last 500 ms;
                    // otherwise the streak restarts at 0.
                    if (overflowStreak < 3) {
                        if (lastRecordTime == 0 || SipEngine.getTickCount()-lastRecordTime > 500) overflowStreak = 0;
                        else overflowStreak++;
                    }

                    // shrink buffer when recording has been idle for a while
                    if (shrinkCounter > 200 && SipEngine.getTickCount() - lastRecordTime > 5000 && (out.lastStartTime == 0 || SipEngine.getTickCount() - out.lastStartTime > 4000) && (out.lastRestartTime == 0 || SipEngine.getTickCount()-out.lastRestartTime> 4000)){
                        dummyStage=9;

                        // With a steady packet size, keeps only the newest clampedLen bytes;
                        // otherwise discards everything.
                        if (lastStoreLength < maxBufferLen / 2 && lastStoreLength == len) {
                            dummyStage=10;
                            if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "EVENT,aec buffer overflow on avg high (keep only last) " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen) + " " + SipEngine.intStr(storeCallCount));
                            int offset = playbackLength - clampedLen;
                            System.arraycopy(playbackBuffer, offset, playbackBuffer, 0, clampedLen);
                            playbackLength = clampedLen;
                            lastOverflowTime=SipEngine.getTickCount();
                        }else{
                            dummyStage=11;
                            if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "WARNING,aec buffer overflow on avg high (del all) " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen) + " " + SipEngine.intStr(storeCallCount)+" "+SipEngine.intStr(lastStoreLength));
                            playbackLength = 0;
                            lastOverflowTime=SipEngine.getTickCount();
                            if(playbackSeen) owner.aecErrorCount++;
                        }
                    }else if (playbackLength >= clampedLen) {
                        dummyStage=12;
                        int lenToDrop = clampedLen;
                        if (clampedLen < len && len < 1920 && playbackLength >= len) lenToDrop = len;
                        if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "EVENT,aec buffer overflow. dropp last. " +  SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(lenToDrop) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen)+" " + SipEngine.intStr(storeCallCount));
                        System.arraycopy(playbackBuffer, lenToDrop, playbackBuffer, 0, playbackLength - lenToDrop);
                        playbackLength -= lenToDrop;
                        lastOverflowTime=SipEngine.getTickCount();
                    } else if (lastStoreLength < maxBufferLen/2 && lastStoreLength == len) {
                        dummyStage=13;
                        if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "EVENT,aec buffer overflow (keep last 2) " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen) + " " + SipEngine.intStr(storeCallCount));
                        System.arraycopy(playbackBuffer, playbackLength-lastStoreLength, playbackBuffer, 0, lastStoreLength);
                        playbackLength = lastStoreLength;
                        lastOverflowTime=SipEngine.getTickCount();
                    } else {
                        dummyStage=14;
                        if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "WARNING,aec buffer overflow (del all 2) " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen) + " " + SipEngine.intStr(storeCallCount));
                        playbackLength = 0;
                        lastOverflowTime=SipEngine.getTickCount();
                        if(playbackSeen) owner.aecErrorCount++;
                    }
                    // Each overflow adds 50; no more is added once the counter reaches 500.
                    if (shrinkCounter < 500) shrinkCounter += 50;
                } else if (playbackLength <= clampedLen && (lastOverflowTime == 0 || SipEngine.getTickCount()-lastOverflowTime> 3000))
                {
                    dummyStage=16;
                    shrinkCounter = 0;
                } else if (playbackLength+len >= maxBufferLen/2)
                {
                    dummyStage=17;
                    if (shrinkCounter < 400) shrinkCounter++;

                    if (shrinkCounter > 300 && SipEngine.getTickCount() - lastRecordTime > 7000 && (lastShrinkTime == 0 || SipEngine.getTickCount() - lastShrinkTime > 4000) && (out.lastStartTime == 0 || SipEngine.getTickCount() - out.lastStartTime > 4000) && (out.lastRestartTime == 0 || SipEngine.getTickCount() - out.lastRestartTime > 4000)){
                        dummyStage=18;
                        if (owner.logLevel > 4 && playbackSeen && !owner.aecFailed) owner.putLog(5, "EVENT,aec buffer shrink " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(clampedLen) + " " + SipEngine.intStr(maxBufferLen) + " " + SipEngine.intStr(storeCallCount));
                        System.arraycopy(playbackBuffer, playbackLength - clampedLen, playbackBuffer, 0, clampedLen);
                        playbackLength = clampedLen;
                        lastShrinkTime=SipEngine.getTickCount();
                        shrinkCounter /= 2;
                    }
                }

                dummyStage=19;
                // Final guard after trimming: if the packet still does not fit, the buffer is
                // emptied so the copy stays within bounds.
                if (playbackLength+len>maxBufferLen || playbackLength + len >= bufMax){
                    dummyStage=7;
                    owner.putLog(5,"EVENT,aec buffer overflow c " + SipEngine.intStr(playbackLength) + " " + SipEngine.intStr(len) + " " + SipEngine.intStr(maxBufferLen));
                    playbackLength = 0;
                }

                System.arraycopy(audio,skipBytes,playbackBuffer,playbackLength,len);
                playbackLength += len;
                lastStoreLength = len;
                dummyStage=21;
            }

            logStoreTime();
        }catch(Throwable t){
            // Exceptions are reported only above log level 4; the buffer keeps whatever state it
            // reached.
            if(owner.logLevel>4) owner.handleException(3,"aec StoreReceivedAudio ("+Integer.toString(dummyStage)+")",t);
        }

    }


    /**
     * Processes a recorded frame and returns the byte count the caller should use from rec. A
     * positive backend result copies processed audio into rec. 0 means nothing to send, either
     * while prebuffering or on silence. Otherwise len is returned and rec is left as it was.
     */
    public final int processRecordedLocal(int len,byte[] rec)
    {
        int ret=0;
        int dummyStage=0;
        try
        {
            // Before init, frames pass through and silence state is reset to talking.
            if (!initialised){
                if(owner.logLevel>4) owner.putLog(5,"WARNING,aec not initialised on ProcessRecordedLocal "+SipEngine.intStr(len));
                if (!silenceState) silenceState = true;
                return len;
            }
            dummyStage=1;
            // Pause modes 0 and 1 skip recording processing, while storeReceivedAudio skips only
            // for mode 1.
            if(owner.aecPausedUntil!= 0 && owner.aecPausedUntil> SipEngine.getTickCount() && owner.aecPauseMode<=1){
                if (!silenceState) silenceState = true;
                if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret a");
                return len;
            }

            processStartTime=SipEngine.getTickCount();

            if (owner.aecErrorCount < 0) owner.aecErrorCount = 0;

            // Frames must be 80 to 3840 bytes; others pass through unchanged and count as an error
            // once playback was seen.
            if(rec==null || len<80 || len>3840){
                if(owner.logLevel>4){
					if(rec == null) owner.putLog(5,"WARNING,aec wrong buffer on ProcessRecordedLocal "+SipEngine.intStr(len));
					else if(len<80) owner.putLog(5,"WARNING,aec wrong length on ProcessRecordedLocal "+SipEngine.intStr(len));
					else owner.putLog(5,"EVENT,aec wrong length on ProcessRecordedLocal "+SipEngine.intStr(len)+" (maybe because recent prebuffering)");
				}
					
                if (playbackSeen) owner.aecErrorCount++;
                if (!silenceState) silenceState = true;
                return len;
            }
            playbackSeen = true;
            dummyStage=2;

            storeCallCount++;

            // echo cancellation only when enabled and playback data is (or was recently) available
            if (!(echoMode >= 1 && (playbackLength >= len || (owner.lastRecordingTime != 0 && SipEngine.getTickCount() - owner.lastRecordingTime <= 1000)))){
                dummyStage=3;
                if (owner.logLevel > 7) owner.putLog(7, "EVENT,aec ProcessRecordedLocal ret " + SipEngine.intStr(len));
                // Without a playback reference, the frame is processed directly with a 32-byte
                // dummy far buffer and no delay, so only the non-echo stages act; the Java backend
                // returns the frame unchanged.
                if (echoBufferCap < len){
                    echoIn = null;
                    echoOut = null;
                    echoIn = new byte[len + 32];
                    echoOut = new byte[len + 32];
                    echoBufferCap = len;
                }
                System.arraycopy(rec, 0, echoIn, 0, len);

                if (len > 3840) {
                    owner.putLog(5,"WARNING,AEC length "+SipEngine.intStr(len));
                    return len;
                }

                if(mediaench!=null){
                    int speexId = this.speexId;
                    byte[] dummyOutLocal = dummyOut;
                    // An unloaded Mediaench context yields 0, which counts as silence when
                    // suppression is on and as an error otherwise.
                    if (mediaench.loadState < 3) ret = 0;
                    else ret = Mediaench.GMizuSpeexProcess(speexId, echoIn, len, dummyOutLocal, 0);
                }else if(useJavaAec){
                    ret = len;
                }else{
                    ret = MizuSpeexProcess(speexId, echoIn, len, dummyOut, 0);
                }
                // With suppression on, a result of 0 drops the frame. Only transitions between
                // talk and silence are logged.
                if (ret==0 && silenceSuppress>0){
                    // Silence detected
                    if (silenceState){
                        owner.putLog(5,"EVENT,AEC silence supression detect Silence");
                        silenceState = false;
                    }
                    if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret b");
                    logProcessTime();
                    return 0;
                }
                if (ret > 0 && silenceSuppress > 0 && silenceState==false){
                    owner.putLog(5,"EVENT,AEC silence supression detect Talk");
                    silenceState = true;
                }
                if (ret <= 0 && silenceSuppress <= 0){
                    owner.aecErrorCount++;
                    if(owner.logLevel>5 || (owner.logLevel>=5 && owner.aecErrorCount<5)) owner.putLog(5,"WARNING,AEC ret a " + SipEngine.intStr(ret) + " for " + SipEngine.intStr(len));
                }
                // Marks that the no-reference path produced output; the echo path raises the level
                // to 2.
                if(parent!=null && parent.aecLevel<1 && ret>0) parent.aecLevel=1;

                // Limits logging of size changes to under 20 lines, and logs the return to normal
                // once after more than 10.
                if (owner.logLevel >= 6){
                    if (ret != len) {
                        inputChangeCount++;
                        if(inputChangeCount<20)
                            owner.putLog(7, "EVENT,aec input was " + SipEngine.intStr(len) + " output is " + SipEngine.intStr(ret));
                    } else if (inputChangeCount > 10){
                        inputChangeCount = 10;
                        owner.putLog(7, "EVENT,aec input is back to normal. was " + SipEngine.intStr(len) + " output is " + SipEngine.intStr(ret));
                    }
                }
                // Accepts the result only if positive and either below 4*len or at most 1280
                // bytes; e.g. len 320 allows up to 1280, len 400 up to 1599. Otherwise the frame
                // passes through.
                if (ret > 0 && (ret < len * 4 || ret <= 1280)){
                    System.arraycopy(echoIn, 0, rec, 0, ret);
                }else{
                    if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret d");
                    ret = len;
                }
                logProcessTime();
                return ret;
            }

            if (firstProcessLog){
                firstProcessLog = false;
                if (owner.logLevel > 5) owner.putLog(5, "EVENT,aec ProcessRecordedLocal call with " + SipEngine.intStr(len));
            }

            dummyStage=4;
            int bpos = recBufferLen;
            // Discards the queue when it would exceed its capacity or already holds more than
            // prebufferFactor+1 frames; e.g. factor 3 and 320-byte frames reset above 1280 bytes.
            if (len + bpos > recBufferSize || bpos > (prebufferFactor + 1) * len)
            {
                if (owner.logLevel > 4) owner.putLog(5, "WARNING,(" + name + ")  aec buffer rec overflow " + SipEngine.intStr(len) + " " + SipEngine.intStr(bpos) + " " + SipEngine.intStr(recBufferSize) + " "+SipEngine.intStr(prebufferFactor));
                owner.aecErrorCount++;
                recBufferLen = 0;
            }
            dummyStage=5;
            System.arraycopy(rec, 0, recBuffer, recBufferLen, len);
            recBufferLen += len;

            dummyStage=6;
            // Prebuffering: with factor 3 and 320-byte frames, the first two calls return 0 and
            // the third processes the oldest frame. Each later call leaves 640 bytes queued, so
            // output lags input by two frames.
            if (recBufferLen < prebufferFactor * len){
                if (owner.logLevel > 4){
                    // Warns once, when the counter reaches twice the factor; the counter is never
                    // reset here and only counts at log level above 4.
                    if (++underflowCounter == prebufferFactor * 2)
                    {
                        owner.putLog(5, "WARNING,(" + name + ") not aec buffer rec underflow");
                        owner.aecErrorCount++;
                    }
                }
                if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret e");
                logProcessTime();
                return 0;
            }
            dummyStage=7;

            // Initial value kept when no backend call runs (playback underrun). Ending with it
            // skips the error count and returns len with rec unchanged, while the oldest queued
            // frame is still dropped.
            int microphoneDelay=-84;

            synchronized(playbackBuffer) {
                dummyStage=8;
                // destroy may have run since the entry check; the frame then passes through.
                if (initialised==false){
                    if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret f");
                    logProcessTime();
                    return len;
                }
                // Playback holds less than one frame, so there is no reference to cancel against.
                if (playbackLength < len) {
                    dummyStage=9;
                    underflowStreak++;
					
					// After the first trim, and when recording is active, counts an error and logs
					// at most once per 2 s. The streak restarts at 1 after 7 s without underruns.
					if(firstRecPending==false && owner.lastRecordingTime != 0 && SipEngine.getTickCount()-owner.lastRecordingTime < 350){
                        if (lastUnderrunTime == 0 || SipEngine.getTickCount()-lastUnderrunTime>7000) underflowStreak = 1;
                        owner.aecErrorCount++;

                        if (lastUnderrunTime == 0 || SipEngine.getTickCount()-lastUnderrunTime > 2000){
                            lastUnderrunTime=SipEngine.getTickCount();

                            if (owner.logLevel > 4){
                                if (underflowStreak > 1){
                                    owner.putLog(5,"WARNING,not enough aec buffer "+SipEngine.intStr(playbackLength)+" "+SipEngine.intStr(len)+" "+SipEngine.intStr(notEnoughCount));
                                }else{
                                    owner.putLog(5,"EVENT,not enough aec buffer "+SipEngine.intStr(playbackLength)+" "+SipEngine.intStr(len)+" "+SipEngine.intStr(notEnoughCount));
                                }
                            }
                        }
					}

					// After the first trim, an underrun blocks idle shrinking by forcing the
					// counter negative and records lastRecordTime, which delays shrinks for 5 to 7
					// s.
					if(!firstRecPending){
                        dummyStage=10;
                        if (shrinkCounter > -500) shrinkCounter = -100;

                        lastRecordTime=SipEngine.getTickCount();
                        // Counts one underrun episode per run of good frames, since firstRecord is
                        // re-armed by each frame that has enough playback.
                        if (firstRecord && owner.lastRecordingTime != 0 && SipEngine.getTickCount()-owner.lastRecordingTime < 400){
                            notEnoughCount++;
                            firstRecord = false;
                        }
                        recCounter = 0;

                        // More than 14 episodes grow the limit by half once. Through
                        // bufferIncreased, later store calls then use double the default.
                        if (notEnoughCount > 14 && !bufferIncreased && maxBufferLen < bufMax && owner.lastRecordingTime!=0 &&  SipEngine.getTickCount()-owner.lastRecordingTime < 300){

                            dummyStage=11;
                            bufferIncreased = true;
                            maxBufferLen += maxBufferLen/2;
                            if(owner.logLevel>4) owner.putLog(5, "EVENT,(warn) aec maxbufflen was increased to " + SipEngine.intStr(maxBufferLen));
                        }
                    }
                } else {
                    underflowStreak = 0;
                    // The restart line is logged, and the timestamp cleared, only at log level 5
                    // or higher.
                    if (lastUnderrunTime != 0) {
                        if (owner.logLevel >= 5) {
                            owner.putLog(5, "EVENT, aec processing restart after " + SipEngine.longStr(SipEngine.getTickCount() - lastUnderrunTime) + " msec");
                            lastUnderrunTime = 0;
                        }
                    }
                    dummyStage=12;
                    firstRecord = true;

                    // One-time trim on the first matched frame: keeps the newest 2*len bytes when
                    // more are buffered, for frames of 71 to 1289 bytes; e.g. len 320 with 2500
                    // buffered keeps the last 640.
                    if (firstRecPending) {
                        int mw=len*2;
                        if (playbackLength > mw && len > 70 && len < 1290) {
                            dummyStage=13;
                            firstRecPending=false;
                            if(owner.logLevel>=5) owner.putLog(5,"EVENT,aec buffer first shrink at first rec to "+SipEngine.intStr(playbackLength));

                            int offset = playbackLength - mw;
                            System.arraycopy(playbackBuffer, offset, playbackBuffer, 0, mw);
                            playbackLength = mw;
                            lastOverflowTime=SipEngine.getTickCount();
                            owner.aecErrorCount++;
                        }
                    }

                    dummyStage=14;
                    // 450 good frames since the last underrun clear the episode count.
                    if (++recCounter > 450) notEnoughCount = 0;

                    if (owner.logLevel > 4) {
                        if (SipEngine.getTickCount()-lastLogTime>3000 || lastLogTime == 0) {
                            lastLogTime=SipEngine.getTickCount();
                            owner.putLog(5,"EVENT, aec processing recordings for "+SipEngine.intStr(len)+" bytes. playback buffer length is " + SipEngine.intStr(playbackLength));
                        }
                    }

                    dummyStage=15;
                    if (echoBufferCap < len){
                        echoIn = null;
                        echoOut = null;
                        echoIn = new byte[len + 32];
                        echoOut = new byte[len + 32];
                        echoBufferCap = len;
                    }
                    // Pairs the oldest queued mic frame with the oldest playback bytes; their
                    // distance in time is set by the queue depth and the playback fill.
                    System.arraycopy(recBuffer, 0, echoIn, 0, len);
                    System.arraycopy(playbackBuffer, 0, echoOut, 0, len);

                    dummyStage=153;

                    if (len >= 3841 || !initialised){
                        owner.putLog(5,"WARNING,AEC length b "+SipEngine.intStr(len));
                        logProcessTime();
                        return len;
                    }

                    // Process Local with Speex
                    if(mediaench!=null){
                        int speexId = this.speexId;
                        byte[] echoInLocal = echoIn;
                        byte[] echoOutLocal = echoOut;
                        if (mediaench.loadState < 3) microphoneDelay = 0;
                        else microphoneDelay = Mediaench.GMizuSpeexProcess(speexId, echoInLocal, len, echoOutLocal, len);
                    }else if(useJavaAec){
                        microphoneDelay = processJavaEcho(echoIn, len, echoOut);
                    }else
                        microphoneDelay = MizuSpeexProcess(speexId, echoIn, len, echoOut, len);
                    dummyStage=16;

                    // Results below 0 or above 4*len are invalid. A large positive one becomes -5,
                    // so rec is not overwritten and len is returned.
                    if (microphoneDelay <0 || microphoneDelay > len * 4){
                        if(silenceSuppress>0 && microphoneDelay<0){
                            if (owner.logLevel > 5) owner.putLog(6,"EVENT, aec ret b "+SipEngine.intStr(microphoneDelay)+" for "+SipEngine.intStr(len));
                        }else{
                            if (owner.logLevel > 5) owner.putLog(6,"WARNING, aec ret b "+SipEngine.intStr(microphoneDelay)+" for "+SipEngine.intStr(len));
                        }
                        if (microphoneDelay > 0) microphoneDelay = -5;
                    }

                    // shrink playback buffer
                    int left = playbackLength - len;
                    if (left > 0) {
                        dummyStage=17;
                        System.arraycopy(playbackBuffer, len, playbackBuffer, 0, left);
                        playbackLength -= len;
                    } else {
                        dummyStage=18;
                        playbackLength = 0;
                    }
                }
            }

            dummyStage=19;

            // Copies processed bytes into rec only when the queue held at least that many.
            if (recBufferLen >= microphoneDelay && microphoneDelay > 0)
            {
                dummyStage=20;
                System.arraycopy(echoIn, 0, rec, 0, microphoneDelay);
            }
            dummyStage=21;

            // Removes the frame just processed, or the oldest one on underrun, from the front of
            // the queue.
            int recLeft = recBufferLen - len;
            if (recLeft > 0){
                dummyStage=2101;
                System.arraycopy(recBuffer, len, recBuffer, 0, recLeft);
                recBufferLen -= len;
            } else recBufferLen = 0;

            dummyStage=22;

            // With suppression on, a result of 0 means silence and the frame is dropped.
            if (silenceSuppress > 0){

                // Silence detected
                if (microphoneDelay == 0){
                    if (silenceState){
                        owner.putLog(5, "EVENT,AEC silence supression detect Silence");
                        silenceState = false;
                    }
                    if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret g");
                    logProcessTime();

                    return 0;
                }
                if (microphoneDelay > 0 && silenceState == false){
                    owner.putLog(5,"EVENT,AEC silence supression detect Talk");
                    silenceState = true;
                }
            }

            // Normal exit: marks that echo cancellation produced output and returns its size.
            if(microphoneDelay>0){
                if (parent!=null && parent.aecLevel<2) parent.aecLevel=2;
                logProcessTime();
                return microphoneDelay;
            }

            // Without suppression, a non-positive backend result is logged and counted, except
            // when no backend call ran.
            if (microphoneDelay <= 0 && silenceSuppress <= 0){
                if (microphoneDelay != -84) {
                    if(owner.logLevel>5 || (owner.logLevel>=5 && owner.aecErrorCount<4)) owner.putLog(5,"WARNING,AEC ret c " + SipEngine.intStr(microphoneDelay) + " for " + SipEngine.intStr(len));
                }
                if (microphoneDelay != -84) owner.aecErrorCount++;
            }

            if(owner.logLevel>=9) owner.putLog(9,"EVENT,aec ret i");
            logProcessTime();
            return len;
        }
        catch(Throwable t){
            owner.aecFailed=true;
            if(owner.logLevel>4) owner.handleException(3,"aec ProcessRecordedLocal ("+Integer.toString(dummyStage)+")",t);
        }
        if (!silenceState){
            silenceState = true;
        }
        return len;
    }

    /* Native audio functions :    */
    public native int MizuSpeexInit(int speexId,int playback, int noise, int agc, int echo, int silence, float nearendVolume, int sample_rate, int frame_len);
    /**
     * Called by destroy when neither a Mediaench context nor the Java filter is in use.
     */
    public native int MizuSpeexDestroy(int speexId);
    /**
     * On the no-reference path it gets the 32-byte dummy far buffer and delay 0; on the echo path
     * it gets the playback copy and delay len. Its result is used as the number of output bytes in
     * near, with 0 meaning silence when suppression is on.
     */
    public native int MizuSpeexProcess(int speexId,byte[] near,int length,byte[] far,int playbackdelay);
}
