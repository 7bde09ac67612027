package com.lanmelio.mizudroid.sipstack;
import android.media.AudioRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xiph.speex.SpeexEncoder;
import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

public final class MediaSession2 extends Thread
{

    public boolean active2 =false;
    public AudioRecord audioRecord = null;

    public MediaStream endpoint = null;
    public List endpoints = null;
    public volatile boolean stopRequested = false;

    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder speexEncoder2 = null;
    public SpeexEncoder speexEncoder3 = null;
    public CodecHolder codecHelper = null;
    public OpusCodec encoderBuffer = null;
    public OpusCodec opusCodec2 = null;
    public OpusCodec decoderBuffer = null;
    public OpusCodec opusCodec4 = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;
    public g9main g9Encoder = null;
    public IlbcCodec ilbcCodec = null;
    public int payloadType = 0;
    public int sampleCount = 0;

    public String dtmfDigits = "";
    public String dtmfQueue = "";
    public DtmfTone dtmfTone = null;
    public long dtmfDeadline = 0;

    public float sampleRate = 8000;
    public float lastSampleRate = 8000;

    public int channelCount2 = 1;
    public SipEngine engine = null;
    public int errorCode = -101;
    public int frameMultiplier = 1;
    public int frameSize = 320;

    public int channelMode = 1;
    public int epExtraCount = 80;
    public int bitrateBits = 240;
    public boolean muted = false;
    public int frameMs = 20;

    public int packetSeq = 0;
    public boolean enabled = true;
    public boolean firstPacket = true;
    public int bufferPos = 0;
    public byte[] buffer2 = null;
    public long lastKeepAliveTime = 0;
    public long lastCheckTime =0;
    public SipProfile jitterBuffer = null;
    public boolean sendEnabled = false;
    public int silenceCount = 0;
    public boolean processSkipCount = false;

    public float gainFactor = 1.0f;
    public boolean aecSuppress =false;
    public boolean active = true;
    public byte[] convertBuffer2 = null;

    public int eventId = 0;

    public VadRecorder lastError = null;

    public long bytesRead = 0;
    public long bytesWritten = 0;
    public long frameCount = 0;
    public long firstSendTime = 0;
    public long endTimestamp = 0;
    public boolean opened = false;

    public boolean reopenPending = false;
    public int reopenCount = 0;
    public boolean routeChanged = false;

    public String deviceName = "";
    public String deviceName2 = "";
    public String audioSourceName = "";
    public boolean sourceSelected = false;
    public int openState = 0;

    public MediaStream pendingEndpoint = null;
    public int audioSource = 0;
    public int minParam = 999;
    public int bufferSize2 = 999;
    public volatile int stage = 0;

    public boolean stopping = false;
    public long deadline = 0;
    public int errorCode2 = 0;
    public int elapsedMs = 0;
    public long lastErrorTime = 0;
    public int errorCount2 = 0;

    public int recLogLevel = 0;
    public int bufferOffset = 0;
    public int generation = 0;
    public int readCount = 0;
    public int writeCount = 0;
    public long runStartTime = 0;
    public long runEndTime = 0;

    public int bufferSize = 640;
    public int allocSize = 3600;
    public int bufferLength = bufferSize;
    public byte[] buffer = null;
    public byte[] scratchBuffer = null;
    public byte[] packetBuffer = null;
    public byte[] sendBuffer = null;
    public long lastOpenTime = 0;
    public long elapsed = 0;

    public long firstTime = 0;
    public long ioTimeSum =0;
    public long nextTime = 0;
    public long loopStartTime = 0;
    public long idleTime = 0;
    public int idleCount = 0;
    public long startTime = 0;
    public long bucketCount = 0;
    public long lastCheck = 0;
    public int retries = 0;
    public int gapCount = 0;
    public int lastIndex = -1;
    public int lastError2 = -1;
    public boolean logOnce = true;
    public boolean logOnceCache = true;

    public int errorCount = 0;
    public int bytesRead2 = 0;
    public long cookie = 0;
    public int codecIndex = 0;

    public static int instanceSlot = 0;
    public static int instanceCounter = 0;
    public static int activeCount = 0;

    public final int channelCount = 2;
	public int hasExtraHeader = 0;
	public int overflowCount = 0;
	public final byte[] headerA = new byte[4];
	public final byte[] headerB = new byte[4];
	public final byte[] headerC = new byte[4];
    public AudioQueue eventListener = null;
    public AudioQueue recQueue = null;
    public AudioQueue queueC = null;

    /**
     * Order matters: engine must be set before assignEp runs, and jitterBuffer is read from
     * whatever endpoint assignEp chose. initialize() runs last, once both are in place.
     */
    public MediaSession2(MediaStream newendpoint) {

		engine = newendpoint.engine;

        // Wrapped so that single adds and removes from other threads are synchronized. Iterating
        // still walks the list without holding its lock.
        endpoints = Collections.synchronizedList(new LinkedList());

        assignEp(newendpoint);

		if (endpoint != null) {
			jitterBuffer = endpoint.sipProfile;
		}

        initialize();

    }

	/**
	 * Passes false as the third argument to changePayload.
	 */
	public final void logEvent(int key, int params) {
		changePayload(key, params, false);
	}

	/**
	 * Messages at level 0 or 1 always pass the filter; others need engine.logLevel at least equal
	 * to level. Low levels with engine.logLevel up to 5 get the bare message; everything else gets
	 * the recorder state appended.
	 */
	public final void logState(int level, String logMsg) {

        // Fields are copied to locals so the null check and the later use see the same object,
        // even if another thread replaces the field in between.
        SipEngine engine = this.engine;
        if (engine != null && (level <= 1 || level <= engine.logLevel)) {

            if (level < 2 && engine.logLevel <= 5) {
				engine.log(level, logMsg, false);
            }
            else {
                MediaStream endpoint = this.endpoint;
                if (endpoint != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(logMsg).append(" [audiorecorder ");
                    sb.append(this.eventId).append(" ");
                    sb.append(!this.active2 ? "closed " : "opened ");
                    sb.append(!this.stopRequested ? "" : "terminated ");
                    sb.append("").append(", codec: ");
                    sb.append(engine.getCodecName(this.payloadType)).append("/");

                    sb.append(engine.modeToString(this.errorCode, 0));
                    sb.append(", read: ").append(this.bytesRead);
                    sb.append(", failed: ").append(Integer.toString(this.errorCount2)).append("]");
                    endpoint.log(level, sb.toString());
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(logMsg).append(" [audiorecorder ");
                    sb.append(this.eventId).append(" ");
                    sb.append(!this.active2 ? "closed " : "opened ");
                    sb.append(!this.stopRequested ? "" : "terminated ");
                    sb.append("").append(", codec: ");
                    sb.append(engine.getCodecName(this.payloadType)).append("/");

                    sb.append(engine.modeToString(this.errorCode, 0));
                    sb.append(", read: ").append(this.bytesRead);
                    sb.append(", failed: ").append(this.errorCount2).append("]");
                    engine.log(level, sb.toString(), false);
                }
            }
        }
	}

    /**
     * Tries to attach the recorder to another stream, in passes of widening tolerance. Each pass
     * skips excludeEp. Earlier passes prefer callState 12..14 and streams whose ioStage is not 1,
     * 3 or 4; later ones widen to 10..14, then 7..15, then anything up to 16. Returns true once a
     * stream is taken. Any throwable is logged with pos and yields false.
     */
    public final boolean assignToBestEp(MediaStream excludeEp) {
        // progress marker, written to the log if a step fails
        int pos = 1;
        try {
			Iterator epIterator = endpoints.iterator();
			MediaStream candidate;

			while (epIterator.hasNext()) {
				candidate = (MediaStream) epIterator.next();
				if (candidate != null) {
					// Only this first pass prunes: local entries with callState above 16 are
					// dropped for good.
					if (candidate.callState > 16) {
						epIterator.remove();
						continue;
					}
					if (candidate != excludeEp) {
						if (candidate.callState >= 12 && candidate.callState < 15) {
							int ioStage = candidate.ioStage;
							if (ioStage == 1 || ioStage == 3 || ioStage == 4) {
								continue;
							}
							pos = 2;
							if (this.assignEpIntern(candidate)) {
								return true;
							}
						}
					}
				}
			}

			boolean globalShutdown = this.engine.globalShutdown;

            // The engine-wide registry is consulted only while the engine is not shutting down.
            // During shutdown only the local passes up to callState 10..14 are tried.
            if (!globalShutdown) {
                pos = 3;
                epIterator = this.engine.streamRegistry.streams.iterator();
                pos = 4;

                while (epIterator.hasNext()) {
                    candidate = (MediaStream) epIterator.next();
                    if (candidate != null && candidate != excludeEp && candidate.callState >= 12 && candidate.callState < 15) {
                        int ioStage = candidate.ioStage;
                        if (ioStage != 1 && ioStage != 3 && ioStage != 4) {
                            pos = 5;
                            if (this.assignEpIntern(candidate)) {
                                return true;
                            }
                        }
                    }
                }
            }

			pos = 6;
			epIterator = this.endpoints.iterator();

			while (epIterator.hasNext()) {
				pos = 7;
				candidate = (MediaStream) epIterator.next();
				if (candidate != null && candidate.callState >= 10 && candidate.callState < 15 && candidate != excludeEp) {
					int ioStage = candidate.ioStage;
					if (ioStage != 1 && ioStage != 3 && ioStage != 4) {
						pos = 8;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}
			}

			// Same callState window as the first pass, but without the ioStage filter, so a stream
			// skipped earlier for its ioStage can still be taken here.
			pos = 9;
			epIterator = this.endpoints.iterator();

			while (epIterator.hasNext()) {
				pos = 10;
				candidate = (MediaStream) epIterator.next();
				if (candidate != null && candidate.callState >= 12 && candidate.callState < 15 && candidate != excludeEp) {
					pos = 11;
					if (this.assignEpIntern(candidate)) {
						return true;
					}
				}
			}

			pos = 12;
			epIterator = endpoints.iterator();

			while (epIterator.hasNext()) {
				pos = 13;
				candidate = (MediaStream) epIterator.next();
				if (candidate != null && candidate.callState >= 10) {
					if (candidate.callState < 15 && candidate != excludeEp) {
						pos = 14;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}
			}

			pos = 15;
            if (!engine.globalShutdown) {
				epIterator = this.engine.streamRegistry.streams.iterator();
				pos = 16;

				while (epIterator.hasNext()) {
					candidate = (MediaStream) epIterator.next();
					pos = 17;
					if (candidate != null && candidate != excludeEp && candidate.callState >= 10 && candidate.callState < 15) {
						int ioStage = candidate.ioStage;
						if (ioStage != 1 && ioStage != 3 && ioStage != 4) {
							pos = 18;
							if (this.assignEpIntern(candidate)) {
								return true;
							}
						}
					}
				}


				pos = 19;
				epIterator = endpoints.iterator();

				while (epIterator.hasNext()) {
					pos = 20;
					candidate = (MediaStream) epIterator.next();
					if (candidate != null && candidate != excludeEp && candidate.callState >= 7 && candidate.callState < 16) {
						pos = 21;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}

				pos = 22;
				epIterator = engine.streamRegistry.streams.iterator();
				pos = 23;

				while (epIterator.hasNext()) {
					candidate = (MediaStream) epIterator.next();
					pos = 24;
					if (candidate != null && candidate != excludeEp && candidate.callState >= 7 && candidate.callState < 16) {
						pos = 25;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}

				// If the current endpoint still has callState 16 or lower, it is kept and the
				// remaining fallbacks are not tried.
				pos = 26;
				if (endpoint != null && endpoint.callState <= 16) {
					return false;
				}

				// From here on, the endpoint field is set directly without assignEpIntern. The
				// first candidate in range wins even if it is excludeEp.
				pos = 27;
				epIterator = endpoints.iterator();

				while (epIterator.hasNext()) {
					pos = 28;
					candidate = (MediaStream) epIterator.next();
					if (candidate != null && candidate.callState >= 7 && candidate.callState < 16) {
						pos = 29;
						if (endpoint != candidate) {
							endpoint = candidate;
						}
						return true;
					}
				}

                epIterator = engine.streamRegistry.streams.iterator();
                pos = 30;

                while (epIterator.hasNext()) {
                    pos = 31;
                    candidate = (MediaStream) epIterator.next();
                    if (candidate != null && candidate.callState >= 7 && candidate.callState < 16) {
						pos = 32;
						if (endpoint != candidate) {
							endpoint = candidate;
						}
						return true;
                    }
                }


				// Last resort: any stream with callState up to 16, first from the local list, then
				// from the registry.
				pos = 33;
				epIterator = endpoints.iterator();

				while (epIterator.hasNext()) {
					pos = 34;
					candidate = (MediaStream) epIterator.next();
					if (candidate != null && candidate.callState <= 16) {
						pos = 35;
						if (endpoint != candidate) {
							endpoint = candidate;
						}
						return true;
					}
				}

				pos = 36;
				epIterator = engine.streamRegistry.streams.iterator();
				pos = 37;

				while (epIterator.hasNext()) {
					candidate = (MediaStream) epIterator.next();
					pos = 38;
					if (candidate != null && candidate.callState <= 16) {
						pos = 39;
						if (endpoint != candidate) {
							endpoint = candidate;
						}
						return true;
					}
				}

			}

			return false;
        }
        catch (Throwable t) {
            engine.logException(3, "audiorecorder.AssignToBestEp " + pos, t);
        }

        return false;
    }

    /**
     * Moves the recorder away before unlinking, so the candidate search can still fall back to the
     * old stream's neighbours while removeEp is excluded. Every occurrence of removeEp is removed
     * from the list.
     */
    public final void removeEp(MediaStream removeEp) {
        assignToBestEp(removeEp);

        if (removeEp != null) {
            try {
                Iterator epIterator = endpoints.iterator();
                while (epIterator.hasNext()) {
                    if (((MediaStream) epIterator.next()) == removeEp) {
                        log(5, "EVENT,terminate audio recording for ep " + removeEp.id);
						epIterator.remove();
                    }
                }
            } catch (Throwable e) {
                this.engine.logException(3, "audiorecorder.RemoveEp ", e);
            }

            // Reached when no other stream was taken above and the field still points at the
            // stream being removed.
            if (endpoint == removeEp) {
				log(5, "EVENT,terminate audio recording for ep " + removeEp.id);
                endpoint = null;
            }

        }

        // Second search after the list has been cleaned. removeEp is still passed so the registry
        // passes cannot pick it back up. Skipped during global shutdown.
        if (endpoint == null && engine != null && !engine.globalShutdown) {
            assignToBestEp(removeEp);
        }
    }
}
