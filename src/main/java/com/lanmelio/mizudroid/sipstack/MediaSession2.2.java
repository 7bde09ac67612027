package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;

import com.lanmelio.mizudroid.opuspack.OpusCodec;

/**
 * Recording thread (named "AudioRecorder" in initialize). run() calls recordStep() repeatedly
 * until stop is requested, the engine shuts down or recordStep() returns false. changePayload()
 * sets the codec and framing fields that size the buffers.
 */
public final class MediaSession2 extends Thread
{
    public boolean active2 = false;
    public AudioRecord audioRecord = null;
    public Endpoint endpoint = null;

    public static int activeCount;
    /**
     * Volatile because another thread sets it to end the run loop, and the loop must see the
     * change.
     */
    public volatile boolean stopRequested = false;
    public CodecHolder codecHelper = null;

    public OpusCodec encoderBuffer = null;
    public OpusCodec opusCodec2 = null;
    public OpusCodec decoderBuffer = null;
    public OpusCodec opusCodec4 = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;
    public int payloadType = 0;
    public int sampleCount = 0;
    public float sampleRate = 8000;
    public int channelCount2 = 1;
    public final int channelCount;
    public SipEngine engine = null;
    public int errorCode = -101;
    public int frameMultiplier = 1;
    public int frameSize = 160 * 2;
    public int channelMode = 1;
    public int epExtraCount = 80;
    public int bitrateBits = 240;

    public boolean muted = false;

    public int frameMs = 20;
    public int bufferPos = 0;
    public long lastKeepAliveTime = 0; public long lastCheckTime = 0;

    public boolean payloadChanged = false;
    public boolean exited = false;
    public boolean active = true;
    public int eventId = 0;
    public long bytesRead = 0; public long bytesWritten = 0; public long lastOpenTime = 0; public long elapsed = 0;
    public long firstTime = 0; public long ioTimeSum = 0;
    public long endTimestamp = 0;
    public boolean logOnceCache = true;
    public int errorCount = 0;
    public int codecIndex = 0;

    public boolean reopenPending = false, needsRestart = false;

    public String requestedDeviceName = "";
    public String errorStep = "";
    public String openedDeviceName = "";

    public static int instanceCounter;
    public static int instanceSlot;
    public AudioQueue eventListener;

    public boolean running = false;

    public long elapsedMs = 0;
    public int errorCount2 = 0;
    public int recLogLevel = 0;

    public int debugStep = 0;
    public long runStartTime = 0;

	public int bufferSize = 320*2;

    public int allocSize = 3600;
    public int bufferLength = 640;
    public byte[] buffer=null;
    public byte[] scratchBuffer=null;
    public byte[] packetBuffer=null;
    public final byte[] headerA;

	public final void closeLineInner()
	{
        try
        {
            if (audioRecord!=null)
            {
                log(5, "EVENT,audiorecorder closeline");
	            try {this.audioRecord.stop(); } catch (Throwable ign) { }
	            try {
                    // Decremented before release(), so the count drops even when release() throws.
                    activeCount--;
		            this.audioRecord.release();
                }
	            catch (Throwable ign) { }

	            // Cleared even if stop() or release() failed, so a later close does not touch this
	            // recorder again.
	            this.audioRecord = null;
            }
            this.active2 = false;
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "audiorecorder.CloseLineInner", e);
        }

        endTimestamp = 0;
	}

	public final void initialize()
    {
        try
        {
            this.setName("AudioRecorder");

            active2=false;

            lastKeepAliveTime = SystemClock.elapsedRealtime();
            lastCheckTime = SystemClock.elapsedRealtime();
            SystemClock.elapsedRealtime();
            lastOpenTime = SystemClock.elapsedRealtime();
            elapsed = 0;

            channelCount2 = this.engine.recorderChannelMode;
            engine.migrationMode = false;
            requestedDeviceName = engine.audioRecorderDevice;

            payloadType = engine.getDefaultPayload();
            // A forced payload replaces the default only when the engine reports it as supported.
            if ( engine.forcedPayload!=-1 && engine.isPayloadSupported(engine.forcedPayload) ) payloadType = engine.forcedPayload;

            this.engine.recorderCount++;
            eventId = ++instanceCounter;
            // The slot is seeded once from engine.random(0,7), then moves up by one per instance
            // and wraps from 10 back to 1, so after the first instance it stays in 1..9.
            if (instanceSlot==0) instanceSlot = this.engine.random(0,7);
            instanceSlot++;
            if (instanceSlot>=10) instanceSlot = 1;

            log(5, "EVENT,new audiorecorder created (" + this.engine.describeObject(this) + ")");

            if (endpoint!= null) engine.recordOption = endpoint.recordOption;

        }
        catch (Throwable e)
        {
            this.engine.logException(3, "audiorecorder.ctor ", e);
        }

    }

	public final String getOpenedDeviceName()
	{
		// Returns "A_<audioSource>_<device name>". If building it throws, errorStep is returned
		// instead.
		try { return "A_" + Integer.toString(this.engine.audioSource) + "_" + openedDeviceName; }
		catch (Throwable e)
		{
			this.engine.logException(2, "audiorecorder.GetOpenedDeviceName", e);
		}
		return errorStep;
	}

	public final void countFrame()
	{
		if (this.endpoint==null) return;
		
		// Muted or not, every frame adds 160 to sentSamples.
		if (muted) this.endpoint.sentSamples += 160;
		else this.endpoint.sentSamples += 160;

		this.endpoint.lastSentTime = SystemClock.elapsedRealtime();
	}

	public final void initBuffers()
	{
		try
		{
            // One packet is frameSize * frameMultiplier bytes. Buffers get twice that plus 128,
            // but never less than 3600. For example, 320 * 6 = 1920 gives 3968, while 320 * 1 =
            // 320 gives 768, which is raised to 3600.
            bufferLength = bufferSize = frameSize * frameMultiplier;
			allocSize = bufferSize*2 + 128; 
			if (allocSize < 3600) allocSize = 3600;
			buffer = new byte[allocSize];
			scratchBuffer = new byte[allocSize];
            packetBuffer = new byte[allocSize];

			bufferPos = 0;
		} catch (Throwable e)
		{
            this.engine.logException(3, "audiorecorder.InitRunner", e);
        }
	}

    public final void logReadIntervalStat()
    {
        // bytesRead counts reads and bytesWritten holds the start time here. More than 20 reads, a
        // set start time and a positive frameMs are required, so short samples are skipped and no
        // division is by zero.
        if ( (bytesRead>20) && (bytesWritten!=0) && (frameMs>0) )
        {
            try
            {
                if ((firstTime > 0) && (engine.logLevel >= 5))
                {
                    log(5, "EVENT, stat packet read io avgtime: " + Long.toString(ioTimeSum / firstTime));
                }

                firstTime = 0;
                ioTimeSum = 0;

                // bytesWritten now holds the elapsed milliseconds, and ival is the number of
                // frames expected in that time. For example, 2000 ms at 20 ms gives 100, so 80 to
                // 120 reads counts as on time.
                long ival = (bytesWritten = SystemClock.elapsedRealtime() - bytesWritten)/this.frameMs;
                engine.recorderIntervalInfo = " rival: " + Long.toString(bytesWritten / bytesRead) + ", eival: " + Long.toString(this.frameMs);

                // read interval deviates more than 20% from the expected frame interval
                if ( ((double)ival > (double)bytesRead*1.2) || ((double)ival < (double)bytesRead*0.8) )
                {
                    if (endpoint!=null) endpoint.recorderSlow=true;
                    if (endpoint!=null) endpoint.cpuWarning=true;

                    if (engine.logLevel >= 3)
                    {
                        log(3, "WARNING, stat packet read frame ival is " + Long.toString(bytesWritten/bytesRead) + " instead of " + Long.toString(this.frameMs) + " (" + Integer.toString(frameMultiplier) + "/" + Integer.toString(engine.getCodecFrameMs(this.errorCode)) + "/" + Integer.toString(this.bufferSize) + ")" );
                    }

                    // Stored levels change only after more than 1000 reads. This one is capped at
                    // 18 and a negative value is first reset to 0.
                    if ( (bytesRead > 1000) )
                    {
                        if ( this.engine.highCpuUsageLevel < 18 )
                        {
							if ( this.engine.highCpuUsageLevel < 0 ) this.engine.highCpuUsageLevel = 0;
                            int displayValue = ++this.engine.highCpuUsageLevel;
                            this.engine.saveSetting("subshighcpuusage2", Integer.toString(displayValue));
                        }
                    }

                    if ( (bytesRead > 1000) )
                    {
                        if ( this.engine.highRecorderCpuUsageLevel < 10 )
                        {
                            int displayValue = ++this.engine.highRecorderCpuUsageLevel;
                            this.engine.saveSetting("subshighrecordercpuusage", Integer.toString(displayValue));
                        }
                    }
                }
                else
                {
                    if (engine.logLevel >= 5)
                    {
                        log(5, "EVENT, stat packet read frame ival is " + Long.toString(bytesWritten/bytesRead) + ". precalc was: " + Long.toString(this.frameMs) + " (" + Integer.toString(frameMultiplier) + "/" + Integer.toString(engine.getCodecFrameMs(this.errorCode)) + "/" + Integer.toString(this.bufferSize) + ")" );
                    }

					// An on-time interval lowers the recorder level by 5, down to 0 (7 goes to 2,
					// then to 0).
					if ( (bytesRead > 1000) && (this.engine.highRecorderCpuUsageLevel > 0) )
					{
						this.engine.highRecorderCpuUsageLevel -= 5;
						if ( this.engine.highRecorderCpuUsageLevel < 0 ) this.engine.highRecorderCpuUsageLevel = 0;
						int displayValue = this.engine.highRecorderCpuUsageLevel;
						this.engine.saveSetting("subshighrecordercpuusage", Integer.toString(displayValue));
					}
				}
            }
            catch (Throwable e)
            {
                this.engine.logException(1, "audiorecorder.LogRIValStat", e);
            }
        }
        // Counters are reset even when the stat was skipped, so each measurement starts fresh.
        bytesWritten = 0;
        bytesRead = 0;
	}

	@Override
	public final void run()
	{
		int debugStepS=0;
		try 
		{
			this.engine.onThreadStarted("AudioRecorder");

            // Call states 12 to 14 raise this recorder's log level to 3 and add a trace mark.
            if (endpoint!=null && endpoint.callState>=12 && endpoint.callState <15)
            {
                recLogLevel = 3;
                this.engine.markTrace("rec1");
            }

            debugStepS=1; initBuffers();

            debugStepS=2;

            runStartTime = SystemClock.elapsedRealtime(); elapsedMs = SystemClock.elapsedRealtime();

            errorCount2 = 0;

            log(5, "EVENT, start audio recording run " + Float.toString(this.endpoint!=null?this.endpoint.volumeIn:this.engine.volumeIn) );
			debugStep = 1;
			if ((this.endpoint!=null? this.endpoint.volumeIn:this.engine.volumeIn) <=0) log(3, "WARNING, volumein is " + Float.toString(this.endpoint!=null?this.endpoint.volumeIn:this.engine.volumeIn) );

			debugStep = 2;
            lastOpenTime = SystemClock.elapsedRealtime();
            elapsed = 0;

			while (!(this.stopRequested || this.engine.shuttingDown))
			{
				debugStepS = 3;
				try
				{
					if (!recordStep()) break;
				}
				catch (Throwable e)
				{
					// handleRunError decides whether the loop goes on after an exception or stops.
					if (handleRunError("ARecord_Run (" + Integer.toString(debugStepS)+")", e)) continue;
					break;
				}
			}

			log(5, "EVENT, thread terminated");
		}
		catch (Throwable t)
		{
            // Logged as an exception unless a stop was requested less than 500 ms ago and the
            // throwable has a message. In that case it is only noted as an event.
            if ( (engine.stopRequestTime == 0) || (SystemClock.elapsedRealtime() - engine.stopRequestTime >=500) || (t.getMessage()==null) )
			 this.engine.logException(2, "audiorecorder.run (" + Integer.toString(debugStepS)+")", t);
            else log(4, "EVENT, on audiorecorder.run (" + Integer.toString(debugStepS)+") " + t.getMessage());
		}

        exited = true;

        try
        {
            // For recorder mode 3 and above, the engine drops its references to this recorder once
            // it exits.
            if (this.engine.recorderMode==3 || this.engine.recorderMode>3)
            {
                if (this == this.engine.activeRecorder) this.engine.activeRecorder = null;
                if (this == this.engine.secondaryRecorder) this.engine.secondaryRecorder = null;
            }
            // The line is closed here only when this thread is ending because of a stop or
            // shutdown.
            if (this.stopRequested || engine.audioStopping || engine.shuttingDown) closeLine(true);
        }
        catch (Throwable t){}

        // Set so the thread counts as finished even when it ended through a break or an exception.
        stopRequested = true;
        running = false;
	}

    public final void changePayload(int PT2, int PTcodec, boolean preAcquired)
	{
		// Payloads outside 0..129 are ignored. After the first change, the engine must also allow
		// the new payload unless preAcquired is set.
		if ((PT2 >= 130) || (PT2<0) || (payloadChanged && (this.payloadType >= 0) && !preAcquired && !engine.canChangePayload(PT2))) { if (engine.logLevel>=7) log(7, "EVENT,audio recorder change payload change B from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec)); return; }

		payloadChanged = true;
		// The same payload is a no-op unless preAcquired forces the codec setup to run again.
		if ((this.payloadType == PT2) && !preAcquired)
		{
			if (engine.logLevel>=11) log(11, "EVENT,audio recorder change payload change A from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec));
			return;
		}

		try {
			if (engine.logLevel>=4) log(4,"EVENT,audio recorder change payload from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec));

			this.payloadType = PT2;

            // A sample-rate change cannot be applied in place. payloadType is already stored, and
            // reopenPending asks for the line to be reopened, so the codec fields are left
            // unchanged here.
            if (active2 && !needsRestart && engine.isMediaActive(endpoint))
            {
                if (engine.mediaLevel>1)
                {
                    float newsampleRate = engine.getSampleRate(this.payloadType, false);
                    // With channelCount2 at 0 or less and a current rate under 9000, a rate above
                    // 9000 is held at 8000.
                    if ((newsampleRate>9000) && (this.channelCount2<=0) && (this.sampleRate<9000)) newsampleRate = 8000;
                    if (!SipEngine.sameRate(this.sampleRate, newsampleRate))
                    {
                        if (engine.logLevel>=4) log(4, "EVENT,audio recorder change sample with reopen rate from " + Float.toString(this.sampleRate) + " to " + Float.toString(newsampleRate));
                        reopenPending = true;

                        return;
                    }
                }
            }

            if (active2 && !needsRestart)
            {
                if (engine.mediaLevel>1)
                {
                    int newErrorCode = engine.getCodec(this.payloadType, true);
                    if ( (newErrorCode != this.errorCode) )
                    {
                        log(4, "EVENT,audio recorder change codec to " + engine.getCodecName(this.errorCode, 0) + " to " + engine.getCodecName(newErrorCode, 0));

                        this.errorCode = newErrorCode;

                        // A configured packet size that is a multiple of 160 and matches this
                        // codec sets the frame count. For example, 640 / 320 gives 2. Results
                        // outside 1..6 fall back to the codec default.
                        if ((engine.packetSizeMode>0) && (engine.packetBytes>0) && (engine.getCodec(engine.packetPayload, false) == errorCode) && (engine.packetBytes % 160 ==0))
                        {
                            this.frameMultiplier = 0;

                            this.frameSize = engine.getFrameSize(errorCode);
                            if (engine.packetBytes % this.frameSize == 0) this.frameMultiplier = engine.packetBytes/this.frameSize;
                            if ((this.frameMultiplier<1)||(this.frameMultiplier>6)) this.frameMultiplier = engine.getFramesPerPacket(errorCode);
                        }
                        else
                        {
                            this.frameSize = engine.getFrameSize(errorCode);
                            this.frameMultiplier = engine.getFramesPerPacket(errorCode);
                        }

                        // channel mode depends on the codec
                        switch (this.errorCode)
                        {
                            case -109:
                            case -1013:
                            case -1012:
                            case -1011:
                            case -1010:
                                this.channelMode = 3;
                                break;
                            case -102:
                            case -101:
                                this.channelMode = 20;
                                break;
                            default:
                                this.channelMode = 1;
                                break;
                        }
                        this.epExtraCount = engine.getEpExtraCount(errorCode);

                        // For example, 2 frames of 20 ms give 40 ms per packet. bitrateBits is the
                        // packet size in bits, so 2 frames of 160 bytes give 2560.
                        this.frameMs = frameMultiplier * engine.getCodecFrameMs(errorCode);
                        this.bitrateBits = frameMultiplier * 8 * engine.getFrameBytes(errorCode);
                        muted = true;

                        // A fixed packet size of 10 or more bytes overrides bitrateBits and
                        // frameMultiplier for codec ids above -109. frameMs keeps the value
                        // computed above, and the multiplier falls back to 2 if it stays outside
                        // 1..6.
                        if ((engine.fixedPacketBytes>= 10) && (errorCode > -109))
                        {
                            this.bitrateBits = engine.fixedPacketBytes*8;
                            this.frameMultiplier = engine.fixedPacketBytes / engine.getFrameBytes(errorCode);
                            if ((this.frameMultiplier<1)||(this.frameMultiplier>6)) this.frameMultiplier = engine.getFramesPerPacket(errorCode);
                            if ((this.frameMultiplier<1)||(this.frameMultiplier>6)) this.frameMultiplier = 2;
                        }
                    }
                }
            }
		} catch (Throwable e)
		{
            this.engine.logException(3, "audiorecorder.SetPayload ", e);
        }
	}

    public final void close()
    {
        try
        {
            log(5, "EVENT,audiorecorder close");

            needsRestart = false;
            // The stats run before endpoint is cleared, because they flag recorderSlow and
            // cpuWarning on the endpoint.
            logReadIntervalStat();

            endpoint = null;
            closeLine(false);
            // Each Opus instance is released once, and the engine's in-use flag is cleared.
            if (this.encoderBuffer != null)
            {
                encoderBuffer.release();
                encoderBuffer = null;

                this.engine.opusInUse = false;
            }
            if (this.opusCodec2!= null)
            {
                opusCodec2.release();
                opusCodec2 = null;

                this.engine.opusInUse = false;
            }
            if (this.opusCodec4!= null)
            {
                opusCodec4.release();
                opusCodec4 = null;

                this.engine.opusInUse = false;
            }
            if (this.decoderBuffer!= null)
            {
                decoderBuffer.release();
                decoderBuffer = null;

                this.engine.opusInUse = false;
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "audiorecorder.Close", e);
        }
    }

}
