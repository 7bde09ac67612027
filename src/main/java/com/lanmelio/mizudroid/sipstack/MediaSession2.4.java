package com.lanmelio.mizudroid.sipstack;
import java.util.List;

import org.xiph.speex.SpeexEncoder;

import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

/**
 * Recording side of a media session. processRecording takes one captured PCM frame and can mix in
 * playback, mute it, run echo cancellation, apply gain, insert inband DTMF, record and monitor it,
 * then encode or send it.
 */
public final class MediaSession2 extends Thread {

    /**
     * Shared by all instances and not synchronized here.
     */
    public static int activeCount = 0;
    public boolean active2 = false;
    public Endpoint endpoint = null;
    public List endpoints = null;
    /**
     * Volatile so that a stop request written by another thread is seen by this loop on its next
     * frame.
     */
    public volatile boolean stopRequested = false;
    public SpeexEncoder speexEncoder = null;
    public AudioProcessor audioProcessor = null;
    public OpusCodec decoderBuffer = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;
    public IlbcCodec ilbcCodec = null;
    public int payloadType = 0;
    /**
     * Progress through the current inband DTMF character. It counts up by SipEngine.durationMs per
     * frame: silence below 45, tone from 45, and the character ends at 195.
     */
    public int sampleCount = 0;
    public String dtmfQueue = "";
    public DtmfTone dtmfTone = null;
    /**
     * Zero means no DTMF pause is pending. Otherwise no new character starts until SipEngine.now()
     * passes this value.
     */
    public long dtmfDeadline = 0L;
    public float sampleRate = 8000.0f;
    public SipEngine engine = null;
    /**
     * Set from engine.codecId after a conference codec change, or to -109 when opus falls back to
     * narrowband.
     */
    public int errorCode = -101;
    public int frameMultiplier = 1;
    /**
     * The AEC frame length is frameMultiplier * frameSize, which is 320 with the defaults.
     */
    public int frameSize = 320;
    /**
     * Frames shorter than this many bytes are not sent. They are cached in buffer2 and joined to
     * the next frame.
     */
    public int epExtraCount = 80;
    public boolean muted = false;
    public int bufferPos = 0;
    public byte[] buffer2 = null;
    public long lastKeepAliveTime = 0L;
    public long lastCheckTime = 0L;
    public int silenceCount = 0;
    public float gainFactor = 1.0f;
    public boolean aecSuppress = false;
    public boolean active = true;
    public byte[] convertBuffer = null;
    public VadRecorder vadRecorder = null;
    public long frameCount = 0L;
    public boolean opened = false;
    public boolean reopenPending = false;
    public int minParam = 999;
    public int retryCount = 0;
    public int errorCount2 = 0;
    public int debugStep = 0;

    /**
     * Size of buffer2 (3600 bytes). Cached bytes plus the next frame must fit into it.
     */
    public int allocSize = 4 * 900;
    /**
     * DTMF timing advances by the duration of this many bytes per frame, whatever the actual frame
     * length is.
     */
    public int bufferLength = 640;

    public long startTime = 0L;
    public long bucketCount = 0L;
    public long lastCheck = 0L;
    public int lastError2 = -1;
    /**
     * One flag shared by several "wait" and "reopen" log sites, so only the first of them to fire
     * is logged.
     */
    public boolean logOnce = true;
    public boolean logOnceCache = true;
    public int bytesRead2 = 0;
    /**
     * Time at which the current suppressed silence stretch started, or 0 when none is active.
     */
    public long cookie = 0L;
    public int stepCode;
    public final byte[] headerA;
    
    public AudioQueue eventListener;

	/**
	 * Handles one frame: interBuffer holds interBufferLen bytes of 16-bit PCM at sampleRate and is
	 * changed in place. Returns false to stop the recorder. Returns true to continue, which also
	 * covers frames that are dropped or cached.
	 */
	public final boolean processRecording(int interBufferLen, byte[] interBuffer)
	{
        int errorStep = 0;
        try
		{
			// Checked first so that no work is done on a frame after a stop request.
			if (stopRequested) {
				return false;
			}
			errorStep = 5;
	  
            int suppliedLen = interBufferLen;
			
			// Global playback takes priority. Endpoint playback is used only when no global
			// playback is active.
			if (engine.globalPlayBuffer != null && engine.globalPlayState > 1 && engine.globalPlayLength > 0) {  
                synchronized (engine.playLock)
                {                                            
                	// Playback ends once the bytes left after pos are no more than this frame.
                	// That tail is not injected, and the finished branch runs instead.
                	if (engine.globalPlayPos + suppliedLen < engine.globalPlayLength) 
    				{
                		if (engine.globalPlayFormat > 0 && !SipEngine.isSameRate(engine.globalPlayFormat, sampleRate)) 
                		{
	    					// Number of source bytes needed to fill interBufferLen bytes at the
	    					// capture rate.
	    					int cntread = SipEngine.sourceLength(interBufferLen, Math.round(sampleRate), engine.globalPlayFormat);
	                
	    					if (engine.logLevel >= 9) {
	    						logState(9, "EVENT, voice playback to remote with covert from " + SipEngine.rateToString(engine.globalPlayFormat) + " to " + SipEngine.rateToString(Math.round(sampleRate))
	    								+ " on line: main (must: " + SipEngine.toStr(engine.globalPlayState) + ", pos: " + SipEngine.toStr(engine.globalPlayPos)
	    								+ ", count: " + SipEngine.toStr(interBufferLen) + ", len: " + SipEngine.toStr(engine.globalPlayLength)
	    								+ ", consume: " + SipEngine.toStr(cntread) + ")");
	    					}
	
	    					// Playback replaces the microphone samples. The frame length becomes
	    					// the resampled output length.
	    					suppliedLen = SipEngine.resample(engine.globalPlayBuffer, engine.globalPlayPos, cntread, interBuffer, 8000, Math.round(sampleRate));                     
	                    
	                        // Advance by the source bytes consumed, not by the output length.
	                        engine.globalPlayPos+=cntread;
                		}
                		else
                		{
                			if (engine.logLevel >= 9) {
                				logState(9, "EVENT, voice playback to remote with noconvert on line: main (must: " + SipEngine.toStr(engine.globalPlayState)
                						+ ", pos: " + SipEngine.toStr(engine.globalPlayPos) + ", count: " + SipEngine.toStr(suppliedLen)
                						+ ", len: " + SipEngine.toStr(engine.globalPlayLength) + ")");
                			}
                			// Copies playback over the microphone data, byte for byte at the same
                			// length.
                			System.arraycopy(engine.globalPlayBuffer, engine.globalPlayPos, interBuffer, 0, suppliedLen);
                			engine.globalPlayPos += suppliedLen;
                		}

                		// realtime playback: skip ahead when the end of the buffer is near
                        if (engine.realtimePlayback>0 && engine.globalPlayPos+suppliedLen>engine.globalPlayLength && (engine.globalPlayPos+320)>engine.globalPlayLength
                        		&& engine.globalPlayLength-9000>engine.globalPlayPos) 
                        {   
                        	// Skip length is suppliedLen clamped to 160..320: 100 skips 160, 640
                        	// skips 320, 200 skips 200.
                        	int followup= (suppliedLen < 160) ? 160 : ((suppliedLen > 320) ? 320 : suppliedLen );                       
                        	if (engine.logLevel >= 5) {
                        		log(5, "EVENT, realtime voice playback followup " + SipEngine.toStr(followup) + " bytes");
                        	}     
                            engine.globalPlayPos += followup;                                      
                        }    
                	}    
                	else 
                	{   
                        if (engine.logLevel >= 5) {
                        	log(5, "EVENT, voice playback to remote finished. must: " + SipEngine.toStr(engine.globalPlayState) + ", pos: " + SipEngine.toStr(engine.globalPlayPos) + ", count: " + SipEngine.toStr(suppliedLen) + ", length: " + SipEngine.toStr(engine.globalPlayLength) + ", capacity: " + SipEngine.toStr(engine.globalPlayCapacity));
                        }

                        if (endpoint != null) {   
                            // The event carries the line and call id when an endpoint exists.
                            // Otherwise it reports the global source.
                            engine.sendEvent(210, "PLAYREADY," + SipEngine.toStr(endpoint.line) + "," + endpoint.callId);
                        } else {
                            engine.sendEvent(211, "PLAYREADY,null,global");  
                        }

                        // Only state 3 is reset. Other states keep their value, but the zero
                        // length below still stops playback, because playback requires a length
                        // above 0.
                        if (engine.globalPlayState == 3) {
                            engine.globalPlayState = 0;
                        }

                        engine.globalPlayLength = 0;
                        engine.globalPlayPos = 0;
                        // Resetting the length and position lets a new global playback start from
                        // the beginning.
                        startTime = 0L;
                        bucketCount = 0L;
                	} 
               }
            }
			else 
			{
   			if (endpoint != null && endpoint.playBuffer!=null && endpoint.playState > 1 && endpoint.playLength > 0) {  
                synchronized (engine.playLock)
                {     
                	// Endpoint playback also ends once endpoint.state reaches 15.
                	if (endpoint.playPos + suppliedLen < endpoint.playLength && endpoint.state < 15)
                    {                    	
                		int received=endpoint.playFormat; 
                		if (received>0 && !SipEngine.isSameRate(received, sampleRate)) 
                		{                  
                            // Source bytes needed, computed with 8000 as the source rate.
                            int cntread = SipEngine.sourceLength(interBufferLen, Math.round(sampleRate), 8000);

                            if (engine.logLevel >= 9) {
                            	logState(9, "EVENT, voice playback to remote with convert from " + SipEngine.rateToString(endpoint.playFormat) + " to " + SipEngine.rateToString(Math.round(sampleRate)) 
                            			+ "Hz on line: " + SipEngine.toStr(endpoint.line) + " (must: " + SipEngine.toStr(engine.globalPlayState) + ", pos: " + SipEngine.toStr(engine.globalPlayPos)
                            			+ ", count: " + SipEngine.toStr(interBufferLen) + ", consume: " + SipEngine.toStr(cntread) + ", len: " + SipEngine.toStr(engine.globalPlayLength)
                                		+ ", allocsize: " + SipEngine.toStr(allocSize) + ")");
                            }
                            
                            // Endpoint playback replaces the microphone samples. The frame length
                            // becomes the resampled length.
                            suppliedLen = SipEngine.resample(endpoint.playBuffer, endpoint.playPos, cntread, interBuffer, endpoint.playFormat, Math.round(sampleRate));

                            endpoint.playPos+=cntread;                           
                		}
                		else 
                		{
                            if (engine.logLevel >= 9) {
                            	logState(9, "EVENT, voice playback to remote with noconvert on line: " + SipEngine.toStr(endpoint.line) + " (must: " + SipEngine.toStr(engine.globalPlayState) + ", pos: " + SipEngine.toStr(engine.globalPlayPos)
                            			+ ", count: " + SipEngine.toStr(interBufferLen) + ", len: " + SipEngine.toStr(engine.globalPlayLength)
                            			+ ", format: " + SipEngine.toStr(endpoint.playFormat) + ", samplerate: " + SipEngine.floatToStr(sampleRate) + ")");
                            }

                            System.arraycopy(endpoint.playBuffer, endpoint.playPos, interBuffer, 0, suppliedLen);
                            endpoint.playPos+=suppliedLen;                          
                		}
                		
                		// realtime playback: skip ahead when the end of the buffer is near
                        if (engine.realtimePlayback>0 && endpoint.playPos+suppliedLen>endpoint.playLength && (endpoint.playPos+320)>endpoint.playLength
                        		&& endpoint.playLength-9000>endpoint.playPos) 
                        { 
                        	int followup= (suppliedLen < 160) ? 160 : ((suppliedLen > 320) ? 320 : suppliedLen );                         
                        	if (engine.logLevel >= 5) {
                        		logState(5, "EVENT, realtime voice playback ep followup " + SipEngine.toStr(followup) + " bytes");
                        	}
                        	endpoint.playPos += followup;
                        }                      
            		}
                	else 
                	{
                        logState(5, "EVENT, voice playback to remote finished from ep. must: " + SipEngine.toStr(endpoint.playState) + ", pos: " + SipEngine.toStr(endpoint.playPos)
                                + ", count: " + SipEngine.toStr(interBufferLen) + ", length: " + SipEngine.toStr(endpoint.playLength) + ", capacity: " + SipEngine.toStr(endpoint.playCapacity) );

                        engine.sendEvent(212, "PLAYREADY," + SipEngine.toStr(endpoint.line) + "," + endpoint.callId);

                        // As with global playback, only state 3 is cleared here.
                        if (endpoint.playState == 3) {
                            endpoint.playState = 0;
                        }

                        {
                            endpoint.playLength = 0;
                            endpoint.playPos = 0;
                            startTime = 0L;
                            bucketCount = 0L;
                        }           
                	} 
               }
            }
   			}
			
            debugStep = 21;
            errorStep=5501;
           
            // From callPhase 3 on, an endpoint is required. clearEp gets one chance to provide it
            // before the frame is dropped.
            if (endpoint == null && (engine.callPhase==3 || engine.callPhase > 3))
            {
            	 clearEp();
            	 if (endpoint == null)
                  {
                  	debugStep = 22;
                  	if (logOnce) {
                  		logOnce = false;
                  		log(5, "EVENT, audio recording run wait for ep");  
                  	}
                      // A one-nanosecond sleep just yields, and returning true makes the loop
                      // retry with the next frame.
                      Thread.sleep(0L, 1);
                      return true;
                  }
            }
            	 
             // Sends silence while callPhase is below 3 and endpoint.state is 7 through 11, unless
             // the audio device bypasses muting.
             if (engine.tempMuteLevel < 5 && engine.callPhase < 3 && endpoint != null && endpoint.state < 12 && endpoint.state >= 7 && !engine.audioDevice.bypassMute())
              {
        		   for (int i = 0; i < suppliedLen; i++)
                   {                    
        			   interBuffer[i] = 0;
                   }
              }
              else if (engine.externalAudio>0 && endpoint != null && (endpoint.holdLocal>=3 || endpoint.holdRemote>=3) && !engine.audioDevice.bypassMute()) 
              { 
            	  // On hold with external audio, the frame goes to sendExtern instead, and its
            	  // result ends this call.
            	  return sendExtern(0, interBuffer);
              }
              else if ((engine.sendOnHold || engine.isSendOnHold(endpoint)) && endpoint != null && (endpoint.holdLocal>=3 || endpoint.holdRemote>=3) && !engine.audioDevice.bypassMute())
              {
        		  // On hold with send-on-hold enabled, silence is still sent rather than the
        		  // microphone.
        		  for (int i = 0; i < suppliedLen; i++)
                  {                    
        			  interBuffer[i] = 0;
                  }
              }
             debugStep = 23;
             
            // Both flags are cleared before reopen(3) so the reopen runs only once. The current
            // frame is dropped.
            if (reopenPending || engine.reopenRecorder)
            {
            	 debugStep = 24;
            	 engine.reopenRecorder=false;
               reopenPending = false;             
               if (logOnce) {
             	 logOnce=false;
                  log(5, "EVENT, audio recording run  reopen");
               }    
               reopen(3); 
               return true;	
            }

	        debugStep = 25;
	        // The speech filter is used only for a connected call (state 12 through 14) that has
	        // no playback, a player at the same sample rate, a non-test target and fewer than 3
	        // retries. While on hold it also needs vadLevel above 1.
	        boolean redir = (endpoint == null || !endpoint.redirected) && (engine.isVadEnabled() || engine.vadMode > 2) && engine.globalPlayBuffer == null
	        		&& endpoint != null && endpoint.playBuffer == null && endpoint.player != null && (engine.vadWideband || sampleRate<9000f)
	        		&& sampleRate == endpoint.player.sampleRate && endpoint.state>=12 && endpoint.state<15
	        		&& (engine.vadLevel>1 || (endpoint.holdLocal < 1 && endpoint.holdRemote < 1))
	        		&& !endpoint.target.contains("-test") && retryCount < 3;
	          
            if (!redir)
            {
            	// Clearing the timestamp restarts the silence-suppression window the next time the
            	// filter is used.
            	if (cookie != 0) cookie = 0L;	
            }
            else
            {
               debugStep=26;            
               // Created lazily on the first eligible frame and kept on the endpoint.
               if (endpoint.recordFilter==null) endpoint.recordFilter = new RecordingFilter(true, engine, 1, "rec");
               if (endpoint.recordFilter != null)
               {          	
                   endpoint.recordFilter.process(suppliedLen,interBuffer);        

	              if (endpoint.recordFilter.isSpeaking())
	              {    
	            	  // speakingChanged is set only on a transition, not on every frame.
	            	  if (!engine.speaking)
	            	  {
	            	 	engine.speakingChanged = true;   
	            	 	engine.speaking = true;
	            	  }
	              }
	              else if (engine.speaking)
	              {
	            	 	engine.speakingChanged = true;   
	            	 	engine.speaking = false;     
	              }  
	              
	              // After more than 20 silent frames, with silence or noise suppression on,
	              // non-speech frames are dropped.
	              if (silenceCount>20 && !endpoint.recordFilter.isSpeaking() && (engine.silenceSuppress > 0 || engine.noiseSuppress>0))
	              {
	            	  debugStep=27;    
	            	  if (logOnce) {
	                  	 logOnce=false; 		                  					                  	
	                     log(5, "EVENT, audio recording run wait for isspeaking silencesupress");
	            	  }	           				                   
	            	  // The first dropped frame starts the timer. countFrame still counts each
	            	  // dropped frame.
	            	  if (cookie == 0L) {
	                      cookie = SipEngine.now();	            
	                      countFrame();                 
	                      return true;
	                  } else {
	                      // Once SipEngine.now() has moved more than 25000 past the start, one
	                      // frame is let through and the timer restarts on the next silent frame.
	                      if (SipEngine.now() - cookie > 25000L) {
	                          cookie = 0L;	                      
	                      } else {
	                          countFrame();              
	                          return true;
	                      }	                
	                  }
	              }
               }	   
            } 

            // echo cancellation runs only while remote audio is being played on an active call
            boolean useAec = endpoint != null && !endpoint.redirected
            		&& (engine.echoSuppress > 0 || engine.agcMode > 0 || engine.aecMode > 0 || engine.noiseSuppress > 0)
            		&& engine.globalPlayBuffer == null && endpoint.playBuffer == null
            		&& (engine.aecForce == 1 || engine.aecDelayUntil == 0L || SipEngine.now() > engine.aecDelayUntil)
            		&& !endpoint.isMuted() && endpoint.player != null && retryCount < 3 && sampleRate == endpoint.player.sampleRate
            		&& !engine.aecFailed && endpoint.state >= 13 && endpoint.state < 15
            		&& endpoint.holdLocal < 1 && endpoint.holdRemote < 1 && engine.globalPlayState < 1 && endpoint.playState < 1;

            if (useAec)
            {
              errorStep=3201;
              try
              {
                debugStep=28;  
                
                // A sample rate change invalidates the existing AEC. It is checked again under
                // aecLock because another thread may have replaced it meanwhile.
                if (endpoint.aec != null && sampleRate != endpoint.aec.sampleRate)
                {
              	  errorStep=3202;
              	  if (engine.logLevel >= 4)
	                   {
	                      log(4, "EVENT, destroying aec on rec with samplerate " + SipEngine.toStr((int)endpoint.aec.sampleRate));
	                   }
                    debugStep=100;                  
                    synchronized (engine.aecLock) {
                    	debugStep=101; 
	                    if (endpoint.aec != null && sampleRate != endpoint.aec.sampleRate)
	                    {
	                    	try {
		                   		endpoint.aec.destroy();	                	           		
	                    	}
	                   		catch(Throwable t) { } 
	                        errorStep=3203;
	                        endpoint.aec=null;
	                    }
                     }
                 }
                errorStep=3204;
              // Endpoints whose target contains "-test" never get an AEC.
              if (endpoint.aec == null && endpoint.target.indexOf("-test")<0)
               {
                   debugStep=29;
                   synchronized (engine.aecLock) {
                	   debugStep=102; 
                       if (endpoint.aec == null)
                       {
                           debugStep=30;
                    	   if (engine.logLevel >= 4)
                           {
                              log(4, "EVENT, creating aec on rec with samplerate " + SipEngine.toStr((int)sampleRate));
                           }
                            errorStep=3206;
                            endpoint.aec = new AEC(endpoint, "rec");
                            errorStep=3207;                           
                            // Stored so the rate check above can spot a later capture rate change.
                            endpoint.aec.sampleRate=sampleRate;              	               
                               
                            int res = 0;          
                            try 
                            {
                            	res = endpoint.aec.init(0, engine.aecMode, engine.agcMode, engine.echoSuppress, engine.noiseSuppress, endpoint.micVolume, Math.round(sampleRate), frameMultiplier*frameSize);
                            }
                            catch (Throwable t)
                            {  
                            	errorStep=3208;
                            	throw t;
                            }  	               
                            // A failed init sets aecFailed engine-wide, which turns useAec off for
                            // every later frame. The unstarted AEC object stays on the endpoint.
                            if (res < 1) {
                            	errorStep=3209;
                            	engine.aecFailed = true;                         	               
                            }
                            else 
                            {
                            	try 
                            	{  		                 
                            		endpoint.aec.start();	
                            	}
                            	catch(Throwable t2)
	                            {
                            		errorStep=32081;
                            		engine.reportError(4, "audiorecorder failed to start aec (" + SipEngine.toStr(32081) + ")", t2);
                            		engine.aecFailed = true;      
                            		// On a start failure the AEC is dropped and AEC stays off
                            		// through aecFailed.
                            		endpoint.aec = null;
	                            }  
	                            
                            	errorStep=32082;
                            	log(4, "EVENT, aec created successfully on recorder");	             
                            }
                        }	           
                    }	   
                }	
                debugStep=31;    
                errorStep=3210;
                if (endpoint.aec != null && endpoint.aec.running && !engine.aecFailed)
                {
                	errorStep=3211;
                   // The AEC may return fewer bytes than it was given. The frame continues with
                   // the returned length.
                   int intr=endpoint.aec.process(suppliedLen,interBuffer);
                   if (intr != suppliedLen)
                   {                  
                      if (engine.logLevel > 4) {
                    	  log(5, "EVENT, aec modified size from " + SipEngine.toStr(suppliedLen) + " to " + SipEngine.toStr(intr));
                      }
                       
                      suppliedLen=intr;
                   } 
                } 
                // A zero length means the AEC kept the whole frame, so nothing is sent for it.
                if (suppliedLen<1)
                { 
                	errorStep=3212;
                    debugStep=32;
                    if (logOnce) {
                    	logOnce=false;
                    	log(5, "EVENT, audio recording run wait for aec");
                    }                                                        
                    countFrame();
                    return true; 
                }
              }
              catch (Throwable t)
              {
            	  // Any AEC error disables AEC engine-wide. This frame goes on without AEC
            	  // processing.
            	  engine.aecFailed = true;
            	  if (engine.logLevel > 4) {
            		  engine.logError(3, "audiorecorder.aec (" + SipEngine.toStr(errorStep) + ")", t);
            	  }
              }
            }
            
            errorStep=7201;     
      
            // prepend the samples cached from a previous short read
            if (bufferPos>0 && buffer2 != null) 
            {
            	errorStep=7202;
            	if (interBuffer==null) log(5, "EVENT, nulllll buffer!");
                // The cached bytes go after the current samples, so interBuffer must have room for
                // suppliedLen + bufferPos.
                System.arraycopy(buffer2, 0, interBuffer, suppliedLen, bufferPos);
                suppliedLen+=bufferPos;
                bufferPos=0;
            }
            
            errorStep=7203;
            // With the default minimum of 80, a 60-byte frame is cached, and the next 60-byte
            // frame becomes 120 bytes and is sent.
            if (suppliedLen >= epExtraCount) {
            	
		            errorStep=7205;
	                debugStep=33;
	                // The endpoint's mic volume is preferred. The engine value is used when there
	                // is no endpoint.
	                gainFactor=(endpoint!=null ? endpoint.micVolume : engine.micVolume);    
	            
	                if (vadRecorder==null) vadRecorder = new VadRecorder(engine, 55L, "VADrecorder");
		            
		            // The attenuation branch below runs only when remote speech is playing and the
		            // local filter hears no speech. Every other case, including hold or a pending
		            // VadRecorder, comes here.
		            if (endpoint == null || endpoint.recordFilter == null || endpoint.isMuted() || (!engine.isVadEnabled() && engine.fastAecLevel <= 1 && engine.echoSuppress <= 1 && engine.vadDetect <= 1) || (!engine.vadWideband && !(sampleRate<9000f)) || endpoint.state>=15
		                    || endpoint.player == null || sampleRate != endpoint.player.sampleRate || endpoint!=endpoint.player.endpoint || endpoint.recordFilter.isSpeaking() || endpoint.player.vad == null || !endpoint.player.vad.isSpeaking() || (endpoint.holdLocal>=1 || endpoint.holdRemote>=1) || vadRecorder.pending!=0L)
		            {  	
		            	
		                debugStep = 35;					
		            	// Leaving suppression resets the VadRecorder so its state does not carry
		            	// over.
		            	if (aecSuppress) {
		            		log(3, "EVENT,audiorecorder fast aec start to NOT supress");
		            		aecSuppress=false;
		            		vadRecorder.reset();
		            	}     

		                // A boost by 1.2, or 1.3 for audioProfile 2, applies only when local
		                // speech is heard, remote speech is not, and the gain is outside 0.9..1.1
		                // and within 0.5..10.
		                if (engine.fastAecLevel > 1 && (gainFactor<0.9f || gainFactor>1.1f) && gainFactor>0.5f && gainFactor<(float) 10.0f) 
		                {  	
		                	if ( endpoint != null && endpoint.recordFilter != null && !endpoint.isMuted() && (engine.vadWideband || (sampleRate<9000f))  
			                     && endpoint.state<15  && endpoint.player != null && sampleRate == endpoint.player.sampleRate   
			                     && endpoint == endpoint.player.endpoint && endpoint.recordFilter.isSpeaking() && endpoint.player.vad != null && !endpoint.player.vad.isSpeaking() && (endpoint.holdLocal<1 && endpoint.holdRemote<1))
		                	{	                               
		                		gainFactor *= (engine.audioProfile==2 ? 1.30f : 1.20f);           		           		                       
		                	}	
		                }
		            }
		            else
		            {
		            	errorStep=7206;
		                debugStep = 34;                   
		                // An explicit divider wins. Below 1 it cuts the gain to 1%. Otherwise, for
		                // example, a divider of 4 turns gain 1.0 into 0.25.
		                if (engine.fastAecDivider != 1 && engine.fastAecLevel > 0)
		                {
		                	if (engine.fastAecDivider<1) gainFactor*=0.01f;
		                	else gainFactor/=engine.fastAecDivider;
		                }	        
		                else if (engine.fastAecLevel > 1) gainFactor *= (engine.audioProfile==2 ? 0.2f : 0.3f);
		                else if (engine.fastAecLevel > 0) gainFactor *= (engine.audioProfile==2 ? 0.4f : 0.6f);
		                else if (gainFactor<0.9f || gainFactor>1.1f) gainFactor *= (engine.audioProfile==2 ? 0.6f : 0.8f);	   
		                
		            	if (!aecSuppress) {
		            		log(3, "EVENT,audiorecorder fast aec start to supress (only incoming remote->speaker speech is detected)");
		            		aecSuppress=true;
		            		vadRecorder.reset();
		            	}     
		            }
		            
	                errorStep=7207;
	                // Gain inside 0.9..1.1 is treated as unity and the frame is left unchanged.
	                if (gainFactor<0.9f || gainFactor>1.1f) {
	                	try {
		                	debugStep = 36;
		                // The frame holds 16-bit samples, so half its byte length is the sample
		                // count.
		                int half=suppliedLen/2;                 
		                    for (int i = 0; i < half; i++) {
		                    	int tmp = Math.round(gainFactor * PcmUtil.readShort(2*i, interBuffer));
		    
		                    	// Clamped to -32767..32766. For example, gain 1.2 on sample 30000
		                    	// gives 36000, which is stored as 32766.
		                    	if (tmp >= 32767) {
		                    		tmp=32766;
		                        } else if (tmp <= -32768) {
		                        	tmp=-32767;
		                        }
		    
		                    	PcmUtil.writeShort((short) tmp, interBuffer, 2*i);                   
		                    }
	                	}
	                	catch (Throwable t3) { engine.logError(3, "audiorecorder.setvolume (" + SipEngine.toStr(errorStep) + ")", t3); }   
	                }            
	                errorStep=6;               
                
                debugStep = 39;
                // Inband DTMF consumes dtmfQueue one character at a time and overwrites the
                // microphone audio while it runs.
                if (dtmfQueue.length() > 0 && (dtmfDeadline==0 || SipEngine.now() > dtmfDeadline) )
               {
                	debugStep = 554;
                	errorStep=55101;
                    String next=dtmfQueue.substring(0, 1).trim();
                    // A space, comma or semicolon is a pause. It sets a deadline of dtmfPause, and
                    // the frame is not sent.
                    if (next.length() < 1 || next.charAt(0) == ',' || next.charAt(0) == ';') {
                    	if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf space");
                    	dtmfDeadline = SipEngine.now()+engine.dtmfPause;
	                	sampleCount=0;
                        if (dtmfQueue.length() > 1) {
                        	if (dtmfQueue.length() < 2) log(4, "EVENT,sending last inband dtmf packet delay (" + next + ") " + dtmfQueue);
                        	dtmfQueue = dtmfQueue.substring(1);
                        } else {
                            dtmfQueue = "";
                        }               
	                	return true;
	                } else {
	                	dtmfDeadline = 0;
	                    // One tone object per character. It is cleared once the character ends, so
	                    // the next character gets a new one.
	                    if (dtmfTone==null) dtmfTone = new DtmfTone(engine, next);
	    
	                    if (sampleCount<45) {
	                    	if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage silence " + SipEngine.toStr(sampleCount) + " char: " + next + " packet len: " + SipEngine.toStr(suppliedLen));
		                    for (int i = 0; i < suppliedLen/2; i++)
	                        {		                   
		                        PcmUtil.writeShort((short) 0, interBuffer, 2*i);
		                    }    
	                	} else {
	                		if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage signal " + SipEngine.toStr(sampleCount) + " char: " + next + " packet len: " + SipEngine.toStr(suppliedLen));
	                		for (int i = 0; i < suppliedLen/2; i++)
	                        {		                   
	                            PcmUtil.writeShort((short) dtmfTone.nextSample(sampleRate), interBuffer, 2*i);
	                        }    
	                	}    	    
	                	
	                	// The step comes from bufferLength, not suppliedLen, so each frame
	                	// advances the same amount.
	                	sampleCount += SipEngine.durationMs(sampleRate, bufferLength); 
	                	if (sampleCount>=195) {
	                		if (engine.dtmfLogLevel > 8) log(9, "EVENT,sending last inband dtmf packet (" + next + ") " + dtmfQueue);
	                		dtmfTone = null;
	                		sampleCount=0;
	                        if (dtmfQueue.length() > 1) {
	                        	if (dtmfQueue.length() < 2) log(4, "EVENT,sending very last inband dtmf packet (" + next + ") " + dtmfQueue);
	                        	dtmfQueue = dtmfQueue.substring(1);
	                        } else {
	                        	if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf already finished");
	                            dtmfQueue = "";
	                        }
	                	}         	
	                }      
	                
	                errorStep=55102;
	                // With neither active2 nor retries, DTMF frames are generated but not recorded
	                // or sent.
	                if (!active2 && retryCount<=0) {
	                	return true;
	                } else if (active) {
	                	// active makes the "first packet" message log only once.
	                	active=false;
	                	log(4, "EVENT,sending first inband dtmf packet (" + next + ") " + dtmfQueue);
	                }              
               } 
               
               errorStep=7208;               
               // Recording runs only when the endpoint has no security object or its security
               // state is 3.
               if (endpoint != null && (engine.recordAll > 0 || endpoint.recordCall > 0) && (endpoint.security == null || endpoint.security.state == 3)) 
               {
            	   errorStep=7209;
	               debugStep = 37;
	               endpoint.record(true, interBuffer, suppliedLen, false);
	               debugStep = 38;
               }      
               
               // Conference calls skip the monitor and encodeExtern path and go through the
               // narrowband fallback below.
               if (endpoint!=null && endpoint.conferenceCount(false)>0) 
               {
            	   debugStep = 40;
            	   errorStep=7210;
               }
               else
               {
	               if (engine.hasMonitor(1, false)) 
	               {
	            	   if (engine.monitorFormat!=1 && (endpoint.security == null || endpoint.security.state == 3)) 
	            	   {                       
		    	           // The monitor format decides the conversion. 2 means 8 kHz. 3 and 6
		    	           // mean 16 kHz. 5 means 16 kHz with bytes swapped. Anything else is
		    	           // passed as captured. The last argument tags which one was used.
		    	           if (engine.monitorFormat==2 && sampleRate > 9000f) {  	        		   	        	      
		    	        	   // Allocated once at 40000 bytes. Converted output must fit into it.
		    	        	   if (convertBuffer == null) convertBuffer = new byte[40000];  
		                       int dnoconsume=SipEngine.resample(interBuffer, 0, suppliedLen, convertBuffer, Math.round(sampleRate), 8000);    	            
		                       engine.sendMonitor(1, endpoint, false, convertBuffer, dnoconsume, 6);  	                 
		    	           } 
		    	           else if ( (engine.monitorFormat==3 || engine.monitorFormat==6) && (sampleRate < 9000f || sampleRate > 17000f)) 
		    	           { 
		    	        	   if (convertBuffer == null) convertBuffer = new byte[40000];  
		                       int dnoconsume=SipEngine.resample(interBuffer, 0, suppliedLen, convertBuffer, Math.round(sampleRate), 16000);    	            
		                       engine.sendMonitor(1, endpoint, false, convertBuffer, dnoconsume, 7);
		    	           }
		    	           else if (engine.monitorFormat==5) 
		    	           { 
		    	        	   if (convertBuffer == null) convertBuffer = new byte[40000];  
		                       int dnoconsume;
		                       if (sampleRate < 9000f || sampleRate > 17000f) {
			                       dnoconsume=SipEngine.resample(interBuffer, 0, suppliedLen, convertBuffer, Math.round(sampleRate), 16000);    	            
		                       } else {
	                               System.arraycopy(interBuffer, 0, convertBuffer, 0, suppliedLen);
	                               dnoconsume=suppliedLen;
	                           }    	            
		                       // Swaps the byte order of each 16-bit sample, dnoconsume/2 samples
		                       // in all.
		                       PcmUtil.swapBytes(dnoconsume/2, convertBuffer);
		                       engine.sendMonitor(1, endpoint, false, convertBuffer, dnoconsume, 71);
		    	           }
		    	           else
		    	           {
		                       engine.sendMonitor(1, endpoint, false, interBuffer, suppliedLen, 8);    	            
		    	           }
	            	   }
	               }  
	               
	               // Checked again so a stop requested during processing skips the encode.
	               if (stopRequested) {
	       			   return false;
	               }
	               
	               errorStep=75554;  
	               // A false result from encodeExtern ends the recorder.
	               if (encodeExtern(suppliedLen, interBuffer)==false) {
	            		   return false;
		           }
	               return true;
               }

               // conference: fall back to narrowband codecs and samplerate
               if ((payloadType == engine.speexWb || payloadType == engine.speexUwb) ) {
            	   log(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");	     
        		   if (engine.defaultCodec() != engine.speexWb 
        				   && engine.defaultCodec() != engine.speexUwb) payloadType = engine.defaultCodec();
        		   else if (engine.preferredCodec != engine.speexWb 
    	        		   && engine.preferredCodec != engine.speexUwb) payloadType = engine.preferredCodec;
        		   else payloadType = 0;    		   
        		   errorCode = engine.codecId(payloadType, false);
               }
               if ((payloadType == engine.opusWb || payloadType == engine.opusSwb || payloadType == engine.opusFb)) {
            	   log(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");	 
        		   // Wideband opus becomes opusNb. If the rate is above 9000 Hz, it also drops to
        		   // 8000 Hz and reopens, and this frame is dropped.
        		   errorCode=-109; 
        		   payloadType = engine.opusNb;     
        		   if (sampleRate > 9000f) {
	   	                sampleRate = 8000f;	          
	   	                log(4, "WARNING, wideband rec samplerate on conf a");	     
		                reopen(4);  
		                return true;  	                 
	   	           }
        		   else initBuffers();    
               }		   
               
               // Any other capture rate above 9000 Hz is forced to 8000 Hz for a conference. The
               // reopen drops this frame.
               if (sampleRate > 9000f) {
	                sampleRate = 8000f;	               
	                log(4, "WARNING, wideband rec samplerate on conf b");	   
	                reopen(4);  
	                log(5, "EVENT, after wideband rec samplerate on conf b");	   
	                return true;  	                 
               }   
              
               errorStep=661;
               
               // while on hold, send a silent keep-alive packet once per interval
               if ((active2 || retryCount>0) && endpoint != null && endpoint.holdLocal>=3 && !engine.sendOnHold && (!engine.isSendOnHold(endpoint)) && engine.keepAliveInterval!=0L 
                       && (SipEngine.now()-lastKeepAliveTime > engine.keepAliveInterval)) 
               {    
            	   debugStep = 41; 
                   if (engine.keepAliveInterval != 0) {
                	   lastKeepAliveTime = SipEngine.now();                    
                   }
                   
                   // Devices that bypass muting keep their real audio in the keep-alive packet.
                   if (!engine.audioDevice.bypassMute()) {
                       for (int i = 0; i < suppliedLen; i++)
                       {                    
                           interBuffer[i] = 0;
                       }
                   }  
                   
                   errorStep=7211;
                   receiveRtp(interBuffer, suppliedLen, 0, false);
                   
               }
               else if (active2 || retryCount>0) 
               {
            	   // When not on local hold, the frame is sent. The keep-alive timer is refreshed
            	   // so the interval counts from the last packet sent.
            	   if (!(endpoint != null && endpoint.holdLocal>=3 && !engine.sendOnHold && (!engine.isSendOnHold(endpoint)))) {
            		   debugStep = 42;
            		   errorStep=7212;
                       if (engine.keepAliveInterval != 0) lastKeepAliveTime = SipEngine.now();                    
                   
                       receiveRtp(interBuffer, suppliedLen, 0, false);
            	   }
               } 
               
            } else {
            	errorStep=7204;
            	debugStep=321;                     
            	
            	if (logOnceCache) {
              	 logOnceCache=false;
            	 log(5, "EVENT, audio recording rec only " + SipEngine.toStr(suppliedLen) + " but the minimum is " + SipEngine.toStr(epExtraCount) + ". caching.");
            	}
            	
                // Created on the first short frame. bufferPos + suppliedLen must not exceed
                // allocSize (3600).
                if (buffer2 == null) buffer2 = new byte[allocSize];                
                errorStep=7904;
                System.arraycopy(interBuffer, 0, buffer2, bufferPos, suppliedLen);
                bufferPos+=suppliedLen;   
            }
        }
        catch (Throwable t)
        {
        	// Any error ends here. errorStep in the message names the stage that failed, and
        	// handleRunError decides the return value.
        	return handleRunError("ARecord_PreprocessIntern (" + SipEngine.toStr(errorStep) + ")", t);
        }  
		return true;
	}

}
