package com.lanmelio.mizudroid.sipstack;
import android.media.AudioRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xiph.speex.SpeexEncoder;
import android.os.SystemClock;
import com.lanmelio.mizudroid.ilbcpack.ilbcwrap;
import com.lanmelio.mizudroid.opuspack.Opuswrap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Extends Thread so the capture loop in run can block on device reads on its own thread. Almost
 * all state is public and the queue workers are handed this instance, so the meaning of any field
 * must be checked against every user before it is changed.
 */
public final class AudioRecorderThread extends Thread
{

    /**
     * True while a capture line is open, whether a physical AudioRecord or the virtual recorder
     * path of openRecorder; closeLine and closeLineInner clear it. The send paths drop frames
     * while it is false unless retryCount is positive, and changePayload only reconfigures a live
     * line while it is true.
     */
    public boolean active2 =false;
    /**
     * Device handle, null whenever no line is open. closeLineInner stops and releases it and
     * lowers activeCount before setting it to null.
     */
    public AudioRecord audioRecord = null;

    /**
     * Stream that packets go to and whose settings (volume, hold, playback, aec) are read per
     * frame. assignEpIntern, openRecorder and the direct fallbacks of assignToBestEp replace it,
     * and removeEp and close set it to null, so most code reads it again and checks for null
     * before use.
     */
    public MediaStream endpoint = null;
    /**
     * Every stream this recorder has served, wrapped in Collections.synchronizedList.
     * assignToBestEp walks copies of it because it removes entries while searching.
     */
    public List endpoints = null;
    /**
     * Volatile so a stop request from another thread reaches the loop; nearly every stage tests it
     * and returns early, and run sets it once more on exit.
     */
    public volatile boolean stopRequested = false;

    /**
     * Speex encoders for 8000, 16000 and 32000 Hz. encodeFrame creates each one the first time a
     * matching payload is encoded, and the engine-configured payload number shares it with the
     * fixed payload number of the same width.
     */
    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder speexEncoder2 = null;
    public SpeexEncoder speexEncoder3 = null;
    /**
     * Used only for PCMA when engine.alawMode is 2, and created on first use.
     */
    public CodecHolder codecHelper = null;
    /**
     * Opus encoders keyed by mode code: this one is initialised with -109 for 8000 Hz payloads,
     * opusCodec2 with -1011 at 16000 Hz, decoderBuffer with -1013 at 48000 Hz and opusCodec4 with
     * -1012 at 24000 Hz. close releases all four and clears engine.opusInUse for each.
     */
    public Opuswrap encoderBuffer = null;
    public Opuswrap opusCodec2 = null;
    public Opuswrap decoderBuffer = null;
    public Opuswrap opusCodec4 = null;
    /**
     * GSM encoders. encodeFrame creates gsmnative first and creates the GsmCodec in audioCodec
     * only when the native init returns false; when audioCodec exists, it is the one used.
     */
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;
    public g9main g9Encoder = null;
    public ilbcwrap ilbcCodec = null;
    /**
     * Current RTP payload type. changePayload accepts only 0 to 129, and encodeFrame picks the
     * codec from it.
     */
    public int payloadType = 0;
    /**
     * DTMF progress counter shared by both DTMF paths. The RFC 2833 path in sendRtpPacket counts
     * the packets of the current event from 0 to 8. The inband path in processRecording adds frame
     * milliseconds up to 195. Both reset it to 0 between digits and at pauses.
     */
    public int sampleCount = 0;

    /**
     * Digits waiting to go out as RFC 2833 event packets; appendEpText fills it. dtmfQueue holds
     * digits to be mixed in as inband tones and is filled by appendText. A comma, a semicolon or a
     * blank character in either string is a pause.
     */
    public String dtmfDigits = "";
    public String dtmfQueue = "";
    /**
     * Tone generator for the inband digit in progress; it is dropped after each digit so the next
     * one starts fresh.
     */
    public DtmfTone dtmfTone = null;
    /**
     * Tick until which a DTMF pause lasts, 0 for none. Both DTMF paths read it, so a pause set by
     * one also holds back the other.
     */
    public long dtmfDeadline = 0;

    /**
     * Capture rate in Hz. encodeFrame and the conference path overwrite it with the rate the codec
     * needs and then call reopen, which opens the line at that rate.
     */
    public float sampleRate = 8000;
    /**
     * Rate at the last open. openRecorder compares the new target against it to decide whether a
     * line that is already open must be opened again.
     */
    public float lastSampleRate = 8000;

    /**
     * Copied from engine.recorderChannelMode. At 0 or below the wideband branches of encodeFrame
     * are skipped and openRecorder maps wideband codec codes to narrowband ones. reopen sets it to
     * -20 and openRecorder sets it to -21 after a wideband open fails.
     */
    public int channelCount2 = 1;
    public SipEngine engine = null;
    /**
     * Codec code that engine.codecForPayload returns for the current payload. Its negative values
     * select channelMode, frameSize, frameMultiplier and timing in openRecorder and changePayload.
     */
    public int errorCode = -101;
    /**
     * Codec frames per RTP packet, kept within 1 to 6 by every path that derives it.
     */
    public int frameMultiplier = 1;
    /**
     * PCM bytes per codec frame from engine.pcmFrameSize; bufferSize is frameSize times
     * frameMultiplier.
     */
    public int frameSize = 320;

    /**
     * Smallest encoded length worth sending; encodeFrame drops shorter results. It is 3 for codes
     * -109 and -1010 to -1013, 20 for -101 and -102, and 1 otherwise.
     */
    public int channelMode = 1;
    /**
     * Minimum number of PCM bytes processRecording will process, taken from engine.minFrames.
     * Shorter input is cached in buffer2 and prepended to the next frame.
     */
    public int epExtraCount = 80;
    /**
     * RTP timestamp step per packet: frameMultiplier times 8 times the codec frame milliseconds,
     * so 2 frames of 10 ms give 2 × 8 × 10 = 160. sendRtpPacket adds it for DTMF packets and uses
     * it as the unit of DTMF durations.
     */
    public int bitrateBits = 240;
    /**
     * Set to true each time the framing is recomputed; sendRtpPacket runs its clock-skew
     * correction only while it is true.
     */
    public boolean muted = false;
    /**
     * Packet interval in milliseconds, frameMultiplier times the codec frame length. Skew
     * correction, pacing and the read-rate statistics all measure against it.
     */
    public int frameMs = 20;

    /**
     * Counter written into the payload when engine.rtpDebugMode is on.
     */
    public int packetSeq = 0;
    public boolean enabled = true;
    /**
     * Makes encodeFrame log the payload in use once, on the first packet it sends.
     */
    public boolean firstPacket = true;
    /**
     * Number of PCM bytes held in buffer2 from frames shorter than epExtraCount.
     */
    public int bufferPos = 0;
    public byte[] buffer2 = null;
    /**
     * Tick of the last real or keep-alive send. Keep-alive decisions compare the time since then
     * with engine.rtpKeepAliveInterval or engine.keepAliveInterval.
     */
    public long lastKeepAliveTime = 0;
    public long lastCheckTime =0;
    /**
     * Engine profile object, null when the endpoint constructor ended up with no endpoint.
     * openInnerEx calls reset(63) on it after the third failed open attempt, and openRecorder
     * calls notifyError(214) on it after a failed try 3.
     */
    public SipProfile jitterBuffer = null;
    public boolean sendEnabled = false;
    /**
     * Reset to 0 on each open. processRecording drops silent frames for silence suppression only
     * while this is above 20.
     */
    public int silenceCount = 0;
    public boolean processSkipCount = false;

    /**
     * Per-frame gain. It starts from the endpoint's or the engine's mic volume and is then scaled
     * by the fast echo-suppression rules in processRecording. Samples are rescaled only when it
     * lies outside 0.9 to 1.1.
     */
    public float gainFactor = 1.0f;
    /**
     * True while processRecording attenuates the mic because only remote speech is detected. Each
     * change is logged and resets vadRecorder.
     */
    public boolean aecSuppress =false;
    /**
     * True until the first DTMF packet of this recorder has been logged.
     */
    public boolean active = true;
    public byte[] convertBuffer2 = null;

    /**
     * Instance number taken from instanceCounter and shown in every log suffix.
     */
    public int eventId = 0;

    public VadRecorder lastError = null;

    /**
     * Byte count of the last device read. logReadIntervalStat compares it with a frame count
     * derived from bytesWritten.
     */
    public int bytesRead = 0;
    public long bytesWritten = 0;
    public long frameCount = 0;
    public long firstSendTime = 0;
    /**
     * Tick at which closeLine started, or 0 when no close is running; closeLine ignores calls
     * within 4000 ms of it.
     */
    public long endTimestamp = 0;
    /**
     * Result of the last openInnerEx; recordStep waits, or sends silence, while it is false.
     */
    public boolean opened = false;

    /**
     * Set by changePayload when the new payload needs another sample rate; processRecording clears
     * it and calls reopen on the next frame.
     */
    public boolean reopenPending = false;
    /**
     * Counts reopen calls over the life of this instance; from the twentieth call on, reopen does
     * nothing.
     */
    public int reopenCount = 0;
    public boolean routeChanged = false;

    public String deviceName = "";
    public String deviceName2 = "";
    public String audioSourceName = "";
    public boolean sourceSelected = false;
    /**
     * Handshake with openRecorderWithDevice for modes where the run thread opens the device: 1
     * means requested, 2 in progress, 3 opened and 4 failed.
     */
    public int openState = 0;

    /**
     * Arguments stored with an open request and read by recordStep when openState is 1.
     */
    public MediaStream pendingEndpoint = null;
    public int audioSource = 0;
    public int minParam = 999;
    public int bufferSize2 = 999;
    /**
     * Progress marker of the current open or read step, printed by handleRunError and the open
     * error logs. It is volatile so other threads see the latest value.
     */
    public volatile int stage = 0;

    public boolean stopping = false;
    /**
     * Tick at which terminate started, 0 when none is running; terminate skips a call that lands
     * less than TERMINATE_DELAY_MS after it.
     */
    public long deadline = 0;
    /**
     * Round counter for CheckRIValStat: a short check runs in round 0, a longer one in round 1,
     * and none after that.
     */
    public int errorCode2 = 0;
    public long elapsedMs = 0;
    public long lastErrorTime = 0;
    public int errorCount2 = 0;

    public int recLogLevel = 0;
    public int bufferOffset = 0;
    /**
     * Set to 1 on open and when a DTMF event begins. The next header built by sendRtpPacket puts
     * it in the marker bit and clears it.
     */
    public int generation = 0;
    public int readCount = 0;
    public int writeCount = 0;
    public long runStartTime = 0;
    public long runEndTime = 0;

    /**
     * PCM bytes per capture read, frameSize times frameMultiplier. bufferLength starts at this
     * value and then follows each read's actual count.
     */
    public int bufferSize = 640;
    /**
     * Size of the work arrays: twice bufferSize plus 128, and at least 3600.
     */
    public int allocSize = 3600;
    public int bufferLength = bufferSize;
    /**
     * Capture target that recordStep fills from readOffset up to bufferSize and hands down the
     * pipeline. scratchBuffer receives encoder output, and packetBuffer holds the assembled RTP
     * packet.
     */
    public byte[] buffer = null;
    public byte[] scratchBuffer = null;
    public byte[] packetBuffer = null;
    /**
     * Copy of a finished packet that is passed to sendMedia. receiveRtp enlarges it to at least
     * allocSize when a longer packet arrives.
     */
    public byte[] sendBuffer = null;
    public long lastOpenTime = 0;
    public long elapsed = 0;

    /**
     * Sample count and summed duration behind the average read time that logReadIntervalStat
     * prints.
     */
    public long firstTime = 0;
    public long ioTimeSum =0;
    public long nextTime = 0;
    public long loopStartTime = 0;
    public long idleTime = 0;
    public int idleCount = 0;
    /**
     * Tick at which skew measurement started; 0 makes the next audio packet restart it. The end of
     * a playback, DTMF packets and reopening all reset it, so the next audio packet starts a fresh
     * measurement.
     */
    public long startTime = 0;
    /**
     * Packets counted by the skew correction since startTime.
     */
    public long bucketCount = 0;
    /**
     * frameMs seen at the previous skew check. A different value forces a restart, since the
     * expected time, bucketCount times frameMs, would then mix two intervals.
     */
    public long lastCheck = 0;
    /**
     * Signed skew score. It climbs while the stream runs ahead and falls while it lags, and a
     * packet is skipped or compensated once the score passes fixRtpSkew × 20 or fixRtpSkew × -10.
     */
    public int retries = 0;
    /**
     * Set to 1 right after a packet was skipped for running ahead; the next packet clears it and
     * zeroes a positive score.
     */
    public int gapCount = 0;
    /**
     * Performance level cached on the first preprocessExtern call in recordQueueMode 1; -1 until
     * then.
     */
    public int lastIndex = -1;
    /**
     * Send path that sendExtern picks once: -1 undecided, 0 calls sendRtpPacket directly, 1 goes
     * through queueC.
     */
    public int lastError2 = -1;
    /**
     * logOnce and logOnceCache make a waiting state log its reason once instead of on every frame.
     * logOnce is shared by many wait states, so only the first of them to occur is logged.
     */
    public boolean logOnce = true;
    public boolean logOnceCache = true;

    /**
     * Run-time error count used by handleRunError. sendRtpPacket lowers it by 2 after each send,
     * so only bursts of errors reach its limits.
     */
    public int errorCount = 0;
    public int bytesRead2 = 0;
    /**
     * Tick at which the current silence-suppression hold started, 0 when none is running.
     */
    public long cookie = 0;
    /**
     * Write position in packetBuffer; once the header is built it equals the header length.
     */
    public int codecIndex = 0;

    /**
     * instanceSlot is seeded at random by the first instance and then cycles, instanceCounter
     * numbers the instances, and activeCount is lowered each time closeLineInner releases a
     * device.
     */
    public static int instanceSlot = 0;
    public static int instanceCounter = 0;
    public static int activeCount = 0;

    /**
     * Written into the top two bits of the first header byte as the RTP version.
     */
    public final int channelCount = 2;
	/**
	 * X bit of the header: 1 when an extension of at least 4 bytes will be appended.
	 */
	public int hasExtraHeader = 0;
	public int overflowCount = 0;
	/**
	 * Header words in packet order: the first word (flags, payload type and sequence number), then
	 * the timestamp, then the SSRC.
	 */
	public final byte[] headerA = new byte[4];
	public final byte[] headerB = new byte[4];
	public final byte[] headerC = new byte[4];
    /**
     * Worker queues created on demand: type 2 for preprocessing, type 3 for encoding and type 4
     * for sending. terminate shuts all three down.
     */
    public AudioQueue eventListener = null;
    public AudioQueue recQueue = null;
    public AudioQueue queueC = null;

    /**
     * Takes the engine from the endpoint's owner before calling assignEp, since assignment reads
     * engine fields and logs through it. The list is created before assignEp adds to it. The
     * profile is taken only when assignment kept an endpoint, and initialize runs last so it sees
     * the chosen endpoint.
     */
    public AudioRecorderThread(MediaStream newendpoint) {

		engine = newendpoint.owner;

        endpoints = Collections.synchronizedList(new LinkedList());

        assignEp(newendpoint);

		if (endpoint != null) {
			jitterBuffer = endpoint.owner.profile;
		}

        initialize();

    }

	/**
	 * Forwards a payload change that is not preAcquired; the second argument is only a source code
	 * printed in the logs.
	 */
	public final void logEvent(int key, int params) {
		changePayload(key, params, false);
	}

	/**
	 * Logs with a status suffix for this recorder. It passes when the level is 0 or 1 or within
	 * engine.logLevel, and the routing depends on level and endpoint.
	 */
	public final void logState(int level, String logMsg) {

        // The fields are read once into locals, so the null checks and the later calls use the
        // same objects even if another thread clears the fields meanwhile.
        SipEngine engine = this.engine;
        if (engine != null && (level <= 1 || level <= engine.logLevel)) {

            // Levels 0 and 1 are written bare while engine.logLevel is 5 or less. Otherwise the
            // suffix adds the instance number, open state, codec, read count and failure count.
            if (level < 2 && engine.logLevel <= 5) {
				engine.log(level, logMsg, false);
            }
            else {
                // With an endpoint the line goes out through endpoint.log; without one it goes to
                // engine.log.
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
     * Picks a new target stream, strict rules first. It wants streams in state 12 to 14 whose
     * ioStage is not 1, 3 or 4, then widens to state 10, then drops the ioStage test, then accepts
     * state 7 up to 15. It searches this recorder's list and, without a global shutdown, the
     * engine's stream registry. A stream in state 13 with ioStage 2 is taken in the first pass;
     * one in state 11 only in the third. It returns true once assignEpIntern accepts a stream, and
     * false after an exception, which is logged with the progress marker.
     */
    public final boolean assignToBestEp(MediaStream excludeEp) {
        // progress marker, written to the log if a step fails
        int pos = 1;
        try {
			// Walks a copy of the list; pruning removes from the list itself.
			Iterator epIterator = new LinkedList(endpoints).iterator();
			MediaStream candidate;

			while (epIterator.hasNext()) {
				candidate = (MediaStream) epIterator.next();
				if (candidate != null) {
					// Streams past state 16 are pruned from the list here, in this first pass
					// only.
					if (candidate.state > 16) {
						endpoints.remove(candidate);
						continue;
					}
					// The excluded stream is skipped but stays in the list.
					if (candidate != excludeEp) {
						if (candidate.state >= 12 && candidate.state < 15) {
							int ioStage = candidate.ioStage;
							// ioStage 1, 3 and 4 rule a stream out in the strict passes; the
							// fourth and fifth passes leave this test out.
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

			// The engine's registry is searched only while no global shutdown is in progress.
			boolean globalShutdown = this.engine.globalShutdown;

            if (!globalShutdown) {
                pos = 3;
                // Unlike the own list, the registry's collection is iterated directly, not through
                // a copy.
                epIterator = this.engine.streamRegistry.streams.iterator();
                pos = 4;

                while (epIterator.hasNext()) {
                    candidate = (MediaStream) epIterator.next();
                    if (candidate != null && candidate != excludeEp && candidate.state >= 12 && candidate.state < 15) {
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
			epIterator = new LinkedList(this.endpoints).iterator();

			while (epIterator.hasNext()) {
				pos = 7;
				candidate = (MediaStream) epIterator.next();
				// Third pass: the own list again, widened to state 10 with the ioStage test kept.
				if (candidate != null && candidate.state >= 10 && candidate.state < 15 && candidate != excludeEp) {
					int ioStage = candidate.ioStage;
					if (ioStage != 1 && ioStage != 3 && ioStage != 4) {
						pos = 8;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}
			}

			pos = 9;
			epIterator = new LinkedList(this.endpoints).iterator();

			while (epIterator.hasNext()) {
				pos = 10;
				candidate = (MediaStream) epIterator.next();
				// Fourth pass: the ioStage test is dropped but the state must still be 12 to 14.
				if (candidate != null && candidate.state >= 12 && candidate.state < 15 && candidate != excludeEp) {
					pos = 11;
					if (this.assignEpIntern(candidate)) {
						return true;
					}
				}
			}

			pos = 12;
			epIterator = new LinkedList(endpoints).iterator();

			while (epIterator.hasNext()) {
				pos = 13;
				candidate = (MediaStream) epIterator.next();
				// Fifth pass: state 10 to 14 without the ioStage test.
				if (candidate != null && candidate.state >= 10) {
					if (candidate.state < 15 && candidate != excludeEp) {
						pos = 14;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}
			}

			pos = 15;
            // Everything below runs only without a global shutdown; during one, a search that has
            // found nothing by now returns false.
            if (!engine.globalShutdown) {
				epIterator = this.engine.streamRegistry.streams.iterator();
				pos = 16;

				while (epIterator.hasNext()) {
					candidate = (MediaStream) epIterator.next();
					pos = 17;
					if (candidate != null && candidate != excludeEp && candidate.state >= 10 && candidate.state < 15) {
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
				epIterator = new LinkedList(endpoints).iterator();

				while (epIterator.hasNext()) {
					pos = 20;
					candidate = (MediaStream) epIterator.next();
					// The upper bound here is 16, but assignEpIntern still refuses state 15 and
					// above, so in effect streams in state 7 to 14 qualify.
					if (candidate != null && candidate != excludeEp && candidate.state >= 7 && candidate.state < 16) {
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
					if (candidate != null && candidate != excludeEp && candidate.state >= 7 && candidate.state < 16) {
						pos = 25;
						if (this.assignEpIntern(candidate)) {
							return true;
						}
					}
				}

				pos = 26;
				// If a current endpoint exists and is not past state 16, it is kept and the search
				// reports no change.
				if (endpoint != null && endpoint.state <= 16) {
					return false;
				}

				// From here streams become the target directly, without assignEpIntern, so the
				// stream's recorder link, the list and the payload are not updated. These passes
				// also do not check excludeEp.
				pos = 27;
				epIterator = new LinkedList(endpoints).iterator();

				while (epIterator.hasNext()) {
					pos = 28;
					candidate = (MediaStream) epIterator.next();
					if (candidate != null && candidate.state >= 7 && candidate.state < 16) {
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
                    if (candidate != null && candidate.state >= 7 && candidate.state < 16) {
						pos = 32;
						if (endpoint != candidate) {
							endpoint = candidate;
						}
						return true;
                    }
                }


				pos = 33;
				epIterator = new LinkedList(endpoints).iterator();

				while (epIterator.hasNext()) {
					pos = 34;
					candidate = (MediaStream) epIterator.next();
					// Last resort: any stream not past state 16, first from the own list, then
					// from the registry.
					if (candidate != null && candidate.state <= 16) {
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
					if (candidate != null && candidate.state <= 16) {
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
            // pos shows which pass failed.
            engine.logException(3, "audiorecorder.AssignToBestEp " + pos, t);
        }

        return false;
    }

    /**
     * Moves the recorder off removeEp. It first tries to switch to another stream with removeEp
     * excluded. It then removes every occurrence of removeEp from the list and clears endpoint if
     * it still points there. Finally it searches once more if it has no target left.
     */
    public final void removeEp(MediaStream removeEp) {
        assignToBestEp(removeEp);

        if (removeEp != null) {
            try {
                // Iterator.remove drops each occurrence while the walk stays valid.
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

            if (endpoint == removeEp) {
				log(5, "EVENT,terminate audio recording for ep " + removeEp.id);
                endpoint = null;
            }

        }

        // A second search, for when the first found nothing better and endpoint was the removed
        // stream; skipped once the engine shuts down globally.
        if (endpoint == null && engine != null && !engine.globalShutdown) {
            assignToBestEp(removeEp);
        }
    }


    /**
     * After the first accepted change, later changes that are not preAcquired also need
     * engine.canChangePayload.
     */
    public boolean payloadChanged = false;
    /**
     * Set at the end of run, after the loop has left.
     */
    public boolean exited = false;

    public String requestedDeviceName = "";
    /**
     * Used as the RTP header accumulator in sendRtpPacket; getOpenedDeviceName returns it as text
     * when it fails.
     */
    public int errorStep = 0;
    public String openedDeviceName = "";

    public boolean running = false;

    public int debugStep = 0;

    /**
     * Platform effects attached to the AudioRecord session in openRecorder; closeLineInner
     * releases them before the device.
     */
    private AcousticEchoCanceler hwEchoCanceler = null;
    private NoiseSuppressor hwNoiseSuppressor = null;
    private AutomaticGainControl hwGainControl = null;

    /**
     * Each release has its own try, so one failing effect does not keep the others from being
     * released; the references are cleared either way.
     */
    private void releaseHardwareEffects() {
        try { if (hwEchoCanceler != null) hwEchoCanceler.release(); } catch (Throwable ign) { }
        try { if (hwNoiseSuppressor != null) hwNoiseSuppressor.release(); } catch (Throwable ign) { }
        try { if (hwGainControl != null) hwGainControl.release(); } catch (Throwable ign) { }
        hwEchoCanceler = null;
        hwNoiseSuppressor = null;
        hwGainControl = null;
    }

	/**
	 * Stops and releases the device on the calling thread. The effects built on the record session
	 * are released first. active2 drops even when no device was open, and endTimestamp returns to
	 * 0 so closeLine's 4000 ms guard does not block the next close.
	 */
	public final void closeLineInner()
	{
        try
        {
            if (audioRecord!=null)
            {
                log(5, "EVENT,audiorecorder closeline");
                releaseHardwareEffects();
	            try {this.audioRecord.stop(); } catch (Throwable ign) { }
	            try {
                    // activeCount drops before the release call, so it drops even if release
                    // throws.
                    activeCount--;
		            this.audioRecord.release();
                }
	            catch (Throwable ign) { }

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

	/**
	 * Setup shared by both constructors. It names the thread, stamps the timers, takes the channel
	 * mode and device name from the engine and picks the starting payload. A forced payload
	 * replaces the default only when engine.isPayloadSupported accepts it. Errors are logged, and
	 * the fields not yet set keep their declared defaults.
	 */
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
            // Each new recorder clears engine.migrationMode.
            engine.migrationMode = false;
            requestedDeviceName = engine.audioRecorderDevice;

            payloadType = engine.getDefaultPayload();
            if ( engine.forcedPayload!=-1 && engine.isPayloadSupported(engine.forcedPayload) ) payloadType = engine.forcedPayload;

            // engine.recorderCount counts recorders created; eventId numbers this one for the log
            // suffix.
            this.engine.recorderCount++;
            eventId = ++instanceCounter;
            // The slot is seeded once from engine.randomBetween(0,7), then moves up by one per instance
            // and wraps from 10 back to 1, so after the first instance it stays in 1..9.
            if (instanceSlot==0) instanceSlot = this.engine.randomBetween(0,7);
            instanceSlot++;
            if (instanceSlot>=10) instanceSlot = 1;

            log(5, "EVENT,new audiorecorder created (" + this.engine.describeObject(this) + ")");

            // With an endpoint, its recordOption becomes the engine-wide one.
            if (endpoint!= null) engine.recordOption = endpoint.recordOption;

        }
        catch (Throwable e)
        {
            this.engine.logException(3, "audiorecorder.ctor ", e);
        }

    }

	/**
	 * Names the opened device as A_ followed by the engine's audio source, an underscore and
	 * openedDeviceName; with source 7 and an empty name that is A_7_.
	 */
	public final String getOpenedDeviceName()
	{
		try { return "A_" + Integer.toString(this.engine.audioSource) + "_" + openedDeviceName; }
		catch (Throwable e)
		{
			this.engine.logException(2, "audiorecorder.GetOpenedDeviceName", e);
		}
		return Integer.toString(errorStep);
	}

	/**
	 * Books a dropped or held-back frame as if sent: the endpoint's sentSamples grows by 160 and
	 * lastSentTime is stamped. Its counters therefore keep moving during silence suppression, AEC
	 * start-up and blocked sending.
	 */
	public final void countFrame()
	{
		if (this.endpoint==null) return;
		
		if (muted) this.endpoint.sentSamples += 160;
		else this.endpoint.sentSamples += 160;

		this.endpoint.lastSentTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Sizes the work arrays from the framing fields as they stand. For frameSize 320 and
	 * frameMultiplier 2, bufferSize is 640 and allocSize is 2 × 640 + 128 = 1408, raised to the
	 * 3600 floor. The room beyond one frame is what processRecording uses when it prepends cached
	 * bytes or writes resampled playback. The arrays are new, so earlier contents are discarded.
	 */
	public final void initBuffers()
	{
		try
		{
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

    /**
     * Checks whether reads kept pace over the interval that began at the tick held in
     * bytesWritten. The elapsed milliseconds divided by frameMs give the expected count, which
     * must lie within ±20 % of bytesRead. For example, 10000 ms at 20 ms expects 500, and a count
     * of 500 passes; 13000 ms against 500 gives 650 > 600 and marks the endpoint slow. Only
     * intervals counting more than 1000 change the engine's CPU levels, which saveSetting
     * persists. Both counters are reset whatever the outcome.
     */
    public final void logReadIntervalStat()
    {
        if ( (bytesRead>20) && (bytesWritten!=0) && (frameMs>0) )
        {
            try
            {
                // Average read time is the summed durations divided by the sample count, printed
                // only when samples exist.
                if ((firstTime > 0) && (engine.logLevel >= 5))
                {
                    log(5, "EVENT, stat packet read io avgtime: " + Long.toString(ioTimeSum / firstTime));
                }

                firstTime = 0;
                ioTimeSum = 0;

                // bytesWritten is overwritten here with the elapsed milliseconds, and ival is that
                // value divided by frameMs.
                long ival = (bytesWritten = SystemClock.elapsedRealtime() - bytesWritten)/this.frameMs;
                engine.recorderIntervalInfo = " rival: " + Long.toString(bytesWritten / bytesRead) + ", eival: " + Long.toString(this.frameMs);

                // read interval deviates more than 20% from the expected frame interval
                if ( ((double)ival > (double)bytesRead*1.2) || ((double)ival < (double)bytesRead*0.8) )
                {
                    if (endpoint!=null) endpoint.recorderSlow=true;
                    if (endpoint!=null) endpoint.cpuWarning=true;

                    if (engine.logLevel >= 3)
                    {
                        log(3, "WARNING, stat packet read frame ival is " + Long.toString(bytesWritten/bytesRead) + " instead of " + Long.toString(this.frameMs) + " (" + Integer.toString(frameMultiplier) + "/" + Integer.toString(engine.frameMillis(this.errorCode)) + "/" + Integer.toString(this.bufferSize) + ")" );
                    }

                    if ( (bytesRead > 1000) )
                    {
                        // highCpuUsageLevel rises by one per slow interval up to 18, after a
                        // negative value is first raised to 0. highRecorderCpuUsageLevel rises up
                        // to 10.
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
                        log(5, "EVENT, stat packet read frame ival is " + Long.toString(bytesWritten/bytesRead) + ". precalc was: " + Long.toString(this.frameMs) + " (" + Integer.toString(frameMultiplier) + "/" + Integer.toString(engine.frameMillis(this.errorCode)) + "/" + Integer.toString(this.bufferSize) + ")" );
                    }

					// A good interval lowers the recorder level by 5, not below 0, and persists
					// it.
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
        bytesWritten = 0;
        bytesRead = 0;
	}

	/**
	 * Thread body. It prepares buffers, then calls recordStep until a stop is requested or the
	 * engine shuts down. recordStep returning false ends the loop, and an exception goes to
	 * handleRunError, which decides whether to go on. On exit the engine's recorder references to
	 * this instance are dropped when recorderMode is 3 or more. The line is closed only if a stop
	 * was requested, and stopRequested is then set so later calls see a finished recorder.
	 */
	@Override
	public final void run()
	{
		int debugStepS=0;
		try 
		{
			this.engine.threadStarted("AudioRecorder");

            // recLogLevel rises to 3 when the thread starts during an active call state (12 to
            // 14).
            if (endpoint!=null && endpoint.state>=12 && endpoint.state <15)
            {
                recLogLevel = 3;
                this.engine.threadCheckpoint("rec1");
            }

            // The buffers must exist before recordStep's first read.
            debugStepS=1; initBuffers();

            debugStepS=2;

            runStartTime = SystemClock.elapsedRealtime(); elapsedMs = SystemClock.elapsedRealtime();

            errorCount2 = 0;

            log(5, "EVENT, start audio recording run " + Float.toString(this.endpoint!=null?this.endpoint.volumeIn:this.engine.volumeIn) );
			debugStep = 1;
			// Warns at start when the effective input volume, the endpoint's or else the engine's,
			// is 0 or below.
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
					// handleRunError returning true runs the loop again; false ends it.
					if (handleRunError("ARecord_Run (" + Integer.toString(debugStepS)+")", e)) continue;
					break;
				}
			}

			log(5, "EVENT, thread terminated");
		}
		catch (Throwable t)
		{
            // Errors that carry a message and arrive within 500 ms after engine.stopRequestTime
            // are logged only as level 4 events; all others are logged as exceptions.
            if ( (engine.stopRequestTime == 0) || (SystemClock.elapsedRealtime() - engine.stopRequestTime >=500) || (t.getMessage()==null) )
			 this.engine.logException(2, "audiorecorder.run (" + Integer.toString(debugStepS)+")", t);
            else log(4, "EVENT, on audiorecorder.run (" + Integer.toString(debugStepS)+") " + t.getMessage());
		}

        exited = true;

        try
        {
            if (this.engine.recorderMode==3 || this.engine.recorderMode>3)
            {
                if (this == this.engine.activeRecorder) this.engine.activeRecorder = null;
                if (this == this.engine.secondaryRecorder) this.engine.secondaryRecorder = null;
            }
            // The device is closed here only when the loop ended through a stop request or an
            // engine stop.
            if (this.stopRequested || engine.audioStopping || engine.shuttingDown) closeLine(true);
        }
        catch (Throwable t){}

        stopRequested = true;
        running = false;
	}

    /**
     * Switches the payload type and, when the codec changes on a live line, recomputes the
     * framing. Types outside 0 to 129 are rejected, and so is any later change that is not
     * preAcquired and that engine.canChangePayload refuses. A repeat of the current type is
     * ignored unless preAcquired. If the new payload needs another sample rate on an active line,
     * only reopenPending is set and the framing waits for the reopen.
     */
    public final void changePayload(int PT2, int PTcodec, boolean preAcquired)
	{
		if ((PT2 >= 130) || (PT2<0) || (payloadChanged && (this.payloadType >= 0) && !preAcquired && !engine.canChangePayload(PT2))) { if (engine.logLevel>=7) log(7, "EVENT,audio recorder change payload change B from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec)); return; }

		payloadChanged = true;
		// Set before the same-type check, so even a call that changes nothing makes later changes
		// depend on canChangePayload.
		if ((this.payloadType == PT2) && !preAcquired)
		{
			if (engine.logLevel>=11) log(11, "EVENT,audio recorder change payload change A from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec));
			return;
		}

		try {
			if (engine.logLevel>=4) log(4,"EVENT,audio recorder change payload from " + Integer.toString(this.payloadType) + " to " + Integer.toString(PT2) + " fromcode: " + Integer.toString(PTcodec));

			this.payloadType = PT2;

            // needsRestart is true while an open or reopen runs; these live checks are skipped
            // then because that open recomputes the framing itself.
            if (active2 && !needsRestart && engine.isMediaActive(endpoint))
            {
                if (engine.mediaLevel>1)
                {
                    float newsampleRate = engine.getSampleRate(this.payloadType, false);
                    // A wideband rate is ignored while narrowband is forced (channelCount2 at 0 or
                    // below) and the line is narrowband, so no reopen is requested.
                    if ((newsampleRate>9000) && (this.channelCount2<=0) && (this.sampleRate<9000)) newsampleRate = 8000;
                    if (!SipEngine.sameRate(this.sampleRate, newsampleRate))
                    {
                        if (engine.logLevel>=4) log(4, "EVENT,audio recorder change sample with reopen rate from " + Float.toString(this.sampleRate) + " to " + Float.toString(newsampleRate));
                        // payloadType is already updated; the reopen that processRecording starts
                        // on the next frame applies the new rate and framing.
                        reopenPending = true;

                        return;
                    }
                }
            }

            if (active2 && !needsRestart)
            {
                if (engine.mediaLevel>1)
                {
                    int newErrorCode = engine.codecForPayload(this.payloadType, true);
                    if ( (newErrorCode != this.errorCode) )
                    {
                        log(4, "EVENT,audio recorder change codec to " + engine.modeToString(this.errorCode, 0) + " to " + engine.modeToString(newErrorCode, 0));

                        this.errorCode = newErrorCode;

                        // A preferred packet size is used when engine.packetBytes is a multiple of
                        // 160 and engine.packetPayload maps to the same codec. With packetBytes
                        // 640 and frameSize 320 the multiplier becomes 2. A size that does not
                        // divide evenly, or a multiplier outside 1 to 6, falls back to
                        // framesPerPacket.
                        if ((engine.packetSizeMode>0) && (engine.packetBytes>0) && (engine.codecForPayload(engine.packetPayload, false) == errorCode) && (engine.packetBytes % 160 ==0))
                        {
                            this.frameMultiplier = 0;

                            this.frameSize = engine.pcmFrameSize(errorCode);
                            if (engine.packetBytes % this.frameSize == 0) this.frameMultiplier = engine.packetBytes/this.frameSize;
                            if ((this.frameMultiplier<1)||(this.frameMultiplier>6)) this.frameMultiplier = engine.framesPerPacket(errorCode);
                        }
                        else
                        {
                            this.frameSize = engine.pcmFrameSize(errorCode);
                            this.frameMultiplier = engine.framesPerPacket(errorCode);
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
                        this.epExtraCount = engine.minFrames(errorCode);

                        // For example, 2 frames of 20 ms give frameMs 40 and bitrateBits 2 × 8 ×
                        // 20 = 320.
                        this.frameMs = frameMultiplier * engine.frameMillis(errorCode);
                        this.bitrateBits = frameMultiplier * 8 * engine.frameMillis(errorCode);
                        muted = true;

                        // An engine.fixedPacketBytes of 10 or more overrides the timing for codec
                        // codes above -109. With 40 and a 20 ms frame, bitrateBits becomes 320 and
                        // the multiplier 2. Results out of range fall back to framesPerPacket and
                        // then to 2.
                        if ((engine.fixedPacketBytes>= 10) && (errorCode > -109))
                        {
                            this.bitrateBits = engine.fixedPacketBytes*8;
                            this.frameMultiplier = engine.fixedPacketBytes / engine.frameMillis(errorCode);
                            if ((this.frameMultiplier<1)||(this.frameMultiplier>6)) this.frameMultiplier = engine.framesPerPacket(errorCode);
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

    /**
     * Releases this recorder's line and Opus encoders. Statistics are logged first, while the
     * endpoint is still set. endpoint is cleared before closeLine, so closeLine leaves the
     * endpoint's aec and audioEffect alone. Each Opus release clears engine.opusInUse.
     */
    public final void close()
    {
        try
        {
            log(5, "EVENT,audiorecorder close");

            needsRestart = false;
            logReadIntervalStat();

            endpoint = null;
            closeLine(false);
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


   /**
    * When draining or echoCancel (set when openRecorderWithDevice fails) is true, terminate stops
    * recording even while other calls are active.
    */
   public boolean draining = false;
   public boolean echoCancel = false;
   /**
    * Fallback allowance that openInnerEx sets from engine.fallbackMode when no device could be
    * opened. While it is positive, frames are sent even though active2 is false, and from 3 on
    * processRecording skips its VAD and AEC work.
    */
   public int retryCount = 0;


   private static final int TERMINATE_DELAY_MS = 60000;

   /**
    * Ends recording for stream w, or only detaches w when recording is still needed elsewhere.
    * deadline blocks overlapping calls: a call is skipped while another started less than 60000 ms
    * ago and has not finished, since deadline returns to 0 at the end. A clock that went backwards
    * also lets the call through. The worker queues are always shut down first.
    */
   public final void terminate(MediaStream w) {
       AudioRecorderThread audiosender = this;
       if (audiosender.deadline == 0 || SystemClock.elapsedRealtime()- audiosender.deadline >= TERMINATE_DELAY_MS || SystemClock.elapsedRealtime()- audiosender.deadline < 0) {
           audiosender.deadline = SystemClock.elapsedRealtime();

           if (eventListener != null) {
               try {
                   eventListener.shutdown();
               } catch (Throwable ex) {}
               eventListener = null;
           }

           if (recQueue != null) {
               try {
                   recQueue.shutdown();
               } catch (Throwable ex) {}
               recQueue = null;
           }

           if (queueC != null) {
               try {
                   queueC.shutdown();
               } catch (Throwable ex) {}
               queueC = null;
           }

           logReadIntervalStat();

           boolean quickclose = false;
           // In audioMode 3 and above the recorder can serve several calls: w is removed, and
           // recording continues if any other listed stream is still in state 10 to 14.
           if (engine.audioMode==3 || engine.audioMode>3) {
               audiosender.removeEp(w);

               if (!(audiosender.draining || audiosender.echoCancel || stopRequested || engine.stopping || engine.exiting)) {
                   // keep recording if another endpoint is still in call
                   try {
                       for (Object objectEp : endpoints) {
                           MediaStream ep = (MediaStream) objectEp;
                           if (ep != null && ep.state < 15 && ep.state >= 10) {
                               if (ep != w) {
                                   quickclose = true;
                                   break;
                               }
                           }
                       }
                   } catch (Throwable ex) {
                       engine.logException(3, "audiorecorder.HasBestEp ", ex);
                   }
               }
           }

           if (quickclose) {
               log(5, "EVENT,not closing audio rec on terminate b");
               audiosender.deadline = 0;
           }
           else {
               // stopRequested is raised before close, so the run loop leaves at its next check.
               audiosender.stopRequested = true;

               audiosender.close();
               stopRequested = true;
               audiosender.deadline = 0;
           }
       }
   }

   /**
    * Builds an RTP packet in packetBuffer around an encoded payload, or an RFC 2833 event, and
    * passes it to receiveRtp. Before building the header it may correct clock skew by skipping,
    * repeating or re-timing packets. After building it, it chooses between a normal send, a zeroed
    * keep-alive and a drop. It returns true in every normal case, skips included, and false only
    * when handleRunError says the thread should stop.
    */
   public final boolean sendRtpPacket(int packetLength, final byte[] packetData) {
       int errorPos = 1;
       try {
           // Quick exit check
           if (stopRequested || endpoint == null) {
               debugStep = 52;
               return true;
           }

           debugStep = 53;
           errorPos = 7256;
           // errorStep becomes the first header word below and must start from 0, because the
           // fields are ORed into it.
           errorStep = 0;

           errorPos = 6622;
           if (dtmfDigits.length() <= 0) {
               // Complex logic for packet skew and timing adjustment
               if (engine.fixRtpSkew > 0 && muted && engine.canFixSkew(endpoint)) {
                   // Skew correction runs only for audio packets, when no RFC 2833 digit is
                   // pending, engine.fixRtpSkew is positive, muted is set and the engine allows it
                   // for this stream.
                   bucketCount++;
                   // Measurement restarts on the first packet, or when frameMs has changed since
                   // the last check.
                   if (startTime != 0 && lastCheck == frameMs) {
                       //calculate frame alignment based on time and frames
                       final long currentTime = SipEngine.getTickCount();
                       final long elapsedTime = currentTime - startTime;
                       final long frameSendTime = bucketCount * (long)frameMs;
                       // A positive difference means more audio has been sent than time has passed
                       // (ahead), a negative one the reverse (behind). For example, 101 packets of
                       // 20 ms after 1950 ms give 2020 - 1950 = 70. A difference beyond ±1600 ms
                       // restarts counting instead of being corrected.
                       final long timeDifference = frameSendTime - elapsedTime;

                       // Detect and handle significant time discrepancies
                       if (timeDifference < -1600 || timeDifference > 1600) {
                           if (engine.logLevel >= 5) {
                               log(5, "EVENT, rtp skrew - reset on too high diff. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpsrew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq));
                           }

                           //resync
                           startTime=SipEngine.getTickCount();
                           bucketCount=1;

                           retries=0;
                           gapCount=0;
                       }
                       else {
                           // The tolerance is fixRtpSkew frames: with frameMs 20 and fixRtpSkew 2
                           // it is ±40 ms.
                           final long zFrameMs = frameMs * engine.fixRtpSkew;
                           final long minZFrameMs = -frameMs * engine.fixRtpSkew;

                           // The stream counts as ahead when the difference exceeds the tolerance,
                           // or, right after a skip, when it still exceeds one frame and a third
                           // of the tolerance. During the first fixRtpSkew × 40 packets, a state
                           // with no positive score and no skip pending never counts as ahead.
                           if (!(timeDifference <= zFrameMs && (gapCount <= 0 || timeDifference <= frameMs || 3L*timeDifference <= zFrameMs)
                                   || bucketCount <= engine.fixRtpSkew * 40 && retries <= 0 && gapCount <= 0)) {// ahead
                               // A negative score is halved before counting up, so a lagging
                               // history fades quickly.
                               if (retries < 0) {
                                   retries /= 2;
                               }
                               retries++;

                               // After more than fixRtpSkew × 20 ahead results this packet is
                               // skipped. bucketCount goes back by one and the sequence number
                               // still advances, wrapping to 0 after 65535, so the skip shows as a
                               // sequence gap.
                               if (retries > engine.fixRtpSkew * 20) {
                                   // Detailed logging and packet correction
                                   if (engine.logLevel >= 5) {
                                       log(5, "EVENT, rtp skrew - skip one packet - because audio recv is too fast and we are ahead. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq));
                                   }

                                   gapCount = 1;
                                   // Advance RTP sequence number
                                   bucketCount--;
                                   if (++endpoint.rtpSeq > 65535) {
                                       endpoint.rtpSeq = 0;
                                   }
                                   return true;
                               }

                               // The first packet after a skip clears the skip flag, and also the
                               // score if it is still positive.
                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0) {
                                       retries = 0;
                                   }
                                   gapCount = 0;
                               }
                           }
                           else if (timeDifference < minZFrameMs) {// behind
                               // Behind by more than the tolerance: a positive score is halved,
                               // then the score counts down by one.
                               if (retries > 0) {
                                   retries /= 2;
                               }

                               // Below fixRtpSkew × -10 the lag is made up in whole packets. With
                               // frameMultiplier 2, 10 ms frames and a difference of -100 ms,
                               // roundTo is 20 and packets is 5.
                               if (--retries < engine.fixRtpSkew * -10) {
                                   final long roundTo = frameMultiplier * engine.frameMillis(errorCode);
                                   final long packets = -timeDifference / roundTo;
                                   if (packets > 0) {
                                       int resendLimit = engine.skewResendLimit;
                                       // engine.skewResendLimit picks the remedy: 0 always
                                       // re-times; a positive limit resends when packets is at
                                       // most that limit; a negative one resends when packets is
                                       // at most 2.
                                       if (resendLimit != 0 && (resendLimit > 0 && packets <= resendLimit || resendLimit < 0 && packets <= 2)) {
                                           if (engine.logLevel >= 5) {
                                               log(5, "EVENT, rtp skrew - send twice - because audio recv is too slow and we are behind. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq) + ", roundto: " + SipEngine.longStr(roundTo) + ", packets: " + SipEngine.longStr(packets));
                                           }

                                           retries /= 2;

                                           // The payload is copied to a fresh array and sent once
                                           // more through a recursive call, which builds its own
                                           // header and counts as one more packet.
                                           byte[] copy= new byte[packetLength+64];
                                           System.arraycopy(packetData,0,copy,0,packetLength);
                                           sendRtpPacket(packetLength,copy);
                                       }
                                       else {
                                           //skip packetnum & increase timestamp
                                           bucketCount += packets;
                                           // The timestamp runs at 8 units per millisecond, so 5
                                           // packets of 20 ms move it on by 20 × 5 × 8 = 800, and
                                           // bucketCount catches up by 5.
                                           final long incTime = roundTo * packets * 8L;
                                           endpoint.rtpTimestamp += incTime;

                                           if (engine.logLevel >= 5) {
                                               log(5, "EVENT, rtp skrew - increase timestamp - because audio recv is too slow and we are behind. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq) + ", roundto: " + SipEngine.longStr(roundTo) + ", packets: " + SipEngine.longStr(packets) + ", inctime: " + SipEngine.longStr(incTime));
                                           }

                                           retries=0;
                                       }
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else if (3L*timeDifference > minZFrameMs && 3L*timeDifference < zFrameMs) {
                               // Within a third of the tolerance either way, the score is halved
                               // toward 0.
                               if (retries != 0) {
                                   if (retries != 0)
                                       retries /= 2;
                                   if (engine.logLevel >= 5 && retries == 0 && gapCount != 0) {
                                       log(5, "EVENT, rtp skrew - normalized A. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq));
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else if (timeDifference > -frameMs && timeDifference < frameMs) {
                               // Within one frame either way, the score moves one step toward 0.
                               if (retries != 0) {
                                   if (retries < 0 && timeDifference >= 0)
                                       retries++;
                                   if (timeDifference <= 0 && retries > 0)
                                       retries--;

                                   if (engine.logLevel >= 5 && retries == 0 && gapCount != 0) {
                                       log(5, "EVENT, rtp skrew - normalized B. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", elaspsedtime: " + SipEngine.longStr(elapsedTime) + ", senttime: " + SipEngine.longStr(frameSendTime) + ", difftime: " + SipEngine.longStr(timeDifference) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq));
                                   }
                               }

                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                           else { //ok
                               if (gapCount != 0) {
                                   if (gapCount > 0 && retries > 0)
                                       retries = 0;
                                   gapCount = 0;
                               }
                           }
                       }

                   } else { // Timer initialization for first packet
                       // The reset is logged only at level 10, or when both a score and a skip
                       // were active.
                       if (engine.logLevel >= 5 && (engine.logLevel >= 10 || retries != 0 && gapCount != 0)) {
                           log(5, "EVENT, rtp skrew - reset. rtpstream_sentpackets: " + SipEngine.longStr(bucketCount) + ", realframetimeival: " + SipEngine.intToStr(frameMs) + ", rtpstream_skrew: " + SipEngine.intToStr(retries) + ", rtpstream_skrewing: " + SipEngine.intToStr(gapCount) + ", fixrtpskew: " + SipEngine.intToStr(engine.fixRtpSkew) + ", rtp_seq: " + SipEngine.intToStr(endpoint.rtpSeq));
                       }

                       startTime = SipEngine.getTickCount();
                       bucketCount = 1;

                       retries = 0;
                       gapCount = 0;
                   }
                   // frameMs is stored so a later framing change restarts measurement.
                   lastCheck=frameMs;
               }
           }
           else {
               // dtmf: next sequence number and timestamp
               errorPos = 6623;
               if (++endpoint.rtpSeq > 65535) {
                   endpoint.rtpSeq = 0;
                   if (engine.rtpLogLevel >= 9) {
                       log(9, "EVENT, rtp sequence number wrap c");
                   }
               }
               // All packets of one event share a timestamp. It advances, and the marker is
               // requested through generation, only for the first packet of a new event
               // (sampleCount 0) when no pause is running. During a pause it advances on every
               // packet.
               if (sampleCount == 0 && (dtmfDeadline == 0 || SipEngine.getTickCount() > dtmfDeadline)) {
                   generation = 1;
                   endpoint.rtpTimestamp += (long) bitrateBits;
                   endpoint.rtpTimestampTime = SipEngine.getTickCount();
                   if (dtmfDeadline != 0) {
                       dtmfDeadline = 0;
                   }
               }
               else if (dtmfDeadline != 0 && SipEngine.getTickCount() <= dtmfDeadline) {
                   endpoint.rtpTimestamp += (long) bitrateBits;
                   endpoint.rtpTimestampTime = SipEngine.getTickCount();
               }
               // Skew measurement restarts after DTMF, because DTMF packets are not counted in it.
               startTime = 0;
           }

           // RTP header: version, extension bit, marker bit, payload type and sequence number
           errorPos = 6624;
           // The header word is built by shifting: version 2 from channelCount, then the X bit,
           // then the marker, then the payload type, and finally the sequence number in the low 16
           // bits. With no extension, marker 1, payload 0 and sequence 5 the word is 0x80800005.
           errorStep = (errorStep | channelCount) << 2;
           if (endpoint != null && endpoint.rtpExtraHeader != null && endpoint.rtpExtraHeader.length > 0) {
               // X is set only when the extension below will really be written: the endpoint's
               // header when it has any bytes, otherwise the engine's, and in either case only if
               // it is at least 4 bytes long.
               hasExtraHeader = endpoint.rtpExtraHeader.length >= 4 ? 1 : 0;
           }
           else {
               hasExtraHeader = engine.rtpExtraHeader != null && engine.rtpExtraHeader.length >= 4 ? 1 : 0;
           }
           errorStep = ((errorStep | hasExtraHeader) << 5) | generation;
           if (generation > 0) {
               generation = 0;
           }
           errorStep = errorStep << 7;
           // Payload type: the engine's DTMF type while a digit is due, the fixed 0x7b for an
           // empty packet in emptyPacketMode, otherwise the current payload.
           if (dtmfDigits.length() > 0 && (dtmfDeadline == 0 || SipEngine.getTickCount() > dtmfDeadline)) {
               errorStep |= engine.dtmfPayloadType;
           }
           else if (engine.emptyPacketMode > 0 && packetLength < 1) {
               errorStep |= 0x7b;
           }
           else {
               errorStep |= payloadType;
           }
           // Checked again because the stop flag and the endpoint can change on other threads
           // while the header is built.
           if (stopRequested) {
               return true;
           }
           if (endpoint == null) {
               return true;
           }
           errorStep = endpoint.rtpSeq | (errorStep << 16);
           SipEngine.writeInt(errorStep, headerA);
           // Empty packets carry SSRC + 1 and timestamp 0; normal packets carry the stream's SSRC
           // and current timestamp.
           if (engine.emptyPacketMode > 0 && packetLength < 1) {
               SipEngine.writeInt((int) (endpoint.ssrc + 1), headerC);
               SipEngine.writeInt(0, headerB);
           }
           else {
               SipEngine.writeInt((int) endpoint.ssrc, headerC);
               SipEngine.writeInt((int) endpoint.rtpTimestamp, headerB);
           }
           // After the three words codecIndex is 12, where the extension or the payload begins.
           codecIndex = 0;
           System.arraycopy(headerA, 0, packetBuffer, 0, headerA.length);
           codecIndex += headerA.length;
           System.arraycopy(headerB, 0, packetBuffer, codecIndex, headerB.length);
           codecIndex += headerB.length;
           System.arraycopy(headerC, 0, packetBuffer, codecIndex, headerC.length);
           codecIndex += headerC.length;

           // RTP header extension: the endpoint's own, else the global one
           errorPos = 6625;
           if (endpoint != null && endpoint.rtpExtraHeader != null && endpoint.rtpExtraHeader.length > 0) {
               errorPos = 7101;
               if (endpoint.rtpExtraHeaderCount > 0) {
                   endpoint.rtpExtraHeaderCount--;
               }
               if (endpoint.rtpExtraHeader.length < 4) {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, not set rtp extra header ep " + SipEngine.intToStr(endpoint.rtpExtraHeader.length));
                   }
               }
               else {
                   errorPos = 7102;
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, set rtp extra header ep. count (in words. one word is 32-bit/4-bytes): " + SipEngine.intToStr(endpoint.rtpExtraHeader.length / 4) + ", length (bytes): " + SipEngine.intToStr(endpoint.rtpExtraHeader.length) + ", data: " + SipEngine.intToStr(endpoint.rtpExtraHeader[0]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[1]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[2]) + " " + SipEngine.intToStr(endpoint.rtpExtraHeader[3]));
                   }
                   // With emptyPacketMode on and extension profile 103 or 359, the top bit of the
                   // fourth extension byte is set while the stream saw activity within the limit
                   // and cleared otherwise. The limit is engine.rtpKeepAliveInterval when it lies
                   // within 20 to 1000, else 300.
                   if (engine.emptyPacketMode > 0) {
                       if (engine.rtpExtraHeaderProfile == 103 || engine.rtpExtraHeaderProfile == 359) {
                           errorPos = 7103;
                           long interval = engine.rtpKeepAliveInterval;
                           long limit = interval < 20 || interval > 1000 ? 300 : interval;
                           // flag recent activity in the extension
                           if (SipEngine.getTickCount() - endpoint.lastActivityTime <= limit) {
                               endpoint.rtpExtraHeader[3] |= 0x80;
                           }
                           else {
                               endpoint.rtpExtraHeader[3] = (byte) ((endpoint.rtpExtraHeader[3] | 0x80) ^ 0x80);
                           }
                       }
                   }
                   // The extension starts with a word holding the profile and the data length in
                   // 32-bit words, then the data follows, so 8 data bytes give length 2.
                   errorPos = 7104;
                   byte[] extHeader = new byte[4];
                   SipEngine.writeBytes(engine.rtpExtraHeaderProfile, extHeader, 0, 2);
                   SipEngine.writeBytes(endpoint.rtpExtraHeader.length / 4, extHeader, 2, 4);
                   errorPos = 7105;
                   System.arraycopy(extHeader, 0, packetBuffer, codecIndex, 4);
                   codecIndex += 4;
                   System.arraycopy(endpoint.rtpExtraHeader, 0, packetBuffer, codecIndex, endpoint.rtpExtraHeader.length);
                   codecIndex += endpoint.rtpExtraHeader.length;
               }
           }
           else if (engine.rtpExtraHeader != null) {
               errorPos = 7110;
               if (engine.rtpExtraHeaderCount > 0) {
                   engine.rtpExtraHeaderCount--;
               }
               if (engine.rtpExtraHeader.length < 4) {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, not set rtp extra header global " + SipEngine.intToStr(engine.rtpExtraHeader.length));
                   }
               }
               else {
                   if (engine.logLevel >= 12) {
                       log(12, "EVENT, set rtp extra header global. count (in words. one word is 32-bit/4-bytes): " + SipEngine.intToStr(engine.rtpExtraHeader.length / 4) + ", length (bytes): " + SipEngine.intToStr(engine.rtpExtraHeader.length) + ", data: " + SipEngine.intToStr(engine.rtpExtraHeader[0]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[1]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[2]) + " " + SipEngine.intToStr(engine.rtpExtraHeader[3]));
                   }
                   if (engine.emptyPacketMode > 0) {
                       if (engine.rtpExtraHeaderProfile == 103 || engine.rtpExtraHeaderProfile == 359) {
                           errorPos = 7111;
                           long limit = engine.rtpKeepAliveInterval;
                           if (limit < 20 || limit > 1000) {
                               limit = 300;
                           }
                           // The activity flag follows the stream's last activity, or the engine's
                           // when there is no stream.
                           errorPos = 7112;
                           // flag recent activity in the extension
                           if ((endpoint == null || SipEngine.getTickCount() - endpoint.lastActivityTime > limit)
                                   && (endpoint != null || SipEngine.getTickCount() - engine.lastActivityTime > limit)) {
                               errorPos = 7114;
                               engine.rtpExtraHeader[3] = (byte) ((engine.rtpExtraHeader[3] | 0x80) ^ 0x80);
                           }
                           else {
                               errorPos = 7113;
                               engine.rtpExtraHeader[3] |= 0x80;
                           }
                       }
                   }
                   errorPos = 7115;
                   byte[] extHeader = new byte[4];
                   SipEngine.writeBytes(engine.rtpExtraHeaderProfile, extHeader, 0, 2);
                   SipEngine.writeBytes(engine.rtpExtraHeader.length / 4, extHeader, 2, 4);
                   System.arraycopy(extHeader, 0, packetBuffer, codecIndex, 4);
                   codecIndex += 4;
                   System.arraycopy(engine.rtpExtraHeader, 0, packetBuffer, codecIndex, engine.rtpExtraHeader.length);
                   codecIndex += engine.rtpExtraHeader.length;
               }
           }

           errorPos = 7116;
           // RFC 2833 branch: the event takes the place of the audio payload.
           if (dtmfDigits.length() > 0 && (dtmfDeadline == 0 || SipEngine.getTickCount() > dtmfDeadline)) {
               debugStep = 54;
               errorPos = 7258;

               String ch = dtmfDigits.substring(0, 1).trim();

               // A pause character sends nothing: it sets a pause of engine.dtmfPauseTime,
               // restarts the event counter and consumes the character.
               if (ch.length() < 1 || ch.charAt(0) == ',' || ch.charAt(0) == ';') {
                   // pause in the dtmf string
                   dtmfDeadline = SipEngine.getTickCount() + engine.dtmfPauseTime;
                   sampleCount = 0;
                   if (dtmfDigits.length() > 1)
                   {
                       dtmfDigits = dtmfDigits.substring(1);
                       if (dtmfDigits.length() < 1) {
                           log(4, "EVENT,sending last rfc2833 dtmf packet delay (" + ch + ") " + dtmfDigits);
                       }
                   }
                   else
                       dtmfDigits = "";
                   return true;
               }

               dtmfDeadline = 0;

               //build dtmf rfc2833 packet
               packetBuffer[codecIndex] = SipEngine.dtmfEvent(ch);

               // Second byte: volume 7, with the end bit 0x80 added on the last two packets of the
               // event (sampleCount 6 and 7).
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? 0x87 : 7);

               // The duration in timestamp units grows by bitrateBits per packet and stays at 5
               // steps for the end packets. With bitrateBits 160, the eight packets carry 0, 160,
               // 320, 480, 640, 800, 800 and 800.
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? bitrateBits * 5 >> 8 : bitrateBits * sampleCount >> 8);
               packetBuffer[++codecIndex] = (byte) (sampleCount >= 6 ? bitrateBits * 5 & 0xff : bitrateBits * sampleCount & 0xff);

               ++codecIndex;
               ++sampleCount;

               // Eight packets complete a digit, and the counter restarts for the next one.
               if (sampleCount >= 8) {
                   sampleCount = 0;
                   if (dtmfDigits.length() > 1)
                   {
                       dtmfDigits = dtmfDigits.substring(1);
                       if (dtmfDigits.length() < 1) {
                           log(4, "EVENT,sending last rfc2833 dtmf packet (" + ch + ") " + dtmfDigits);
                       }
                   }
                   else
                       dtmfDigits = "";
               }
               errorPos = 8;

               // With no open line and no fallback, the digit still advances; only the send is
               // skipped.
               if (!active2 && retryCount <= 0) {
                   return true;
               }
               if (active) {
                   active = false;
                   log(4, "EVENT,sending first rfc2833 dtmf packet (" + ch + ") " + dtmfDigits);
               }
               // Length and payload offset both point just past the 4 event bytes.
               receiveRtp(packetBuffer, codecIndex, codecIndex, true);
               return true;
           }

           debugStep = 55;
           if (packetLength > 0) {
               errorPos = 7259;
               System.arraycopy(packetData, 0, packetBuffer, codecIndex, packetLength);
           }

           errorPos = 78;
           if (!active2 && retryCount <= 0) {
               return true;
           }

           errorPos = 7260;
           // With recordMode 1 the whole packet is recorded, with mode 4 only the payload.
           // Recording happens only when the stream has no transport or its transport is in state
           // 3.
           if (engine.isRecording(1, false)) {
               if (packetLength > 0 && (engine.recordMode==1 || engine.recordMode==4)) {
                   if (endpoint.transport == null || endpoint.transport.state == 3) {
                       final int length = packetLength + codecIndex;
                       if (engine.recordMode==1)
                           engine.recordPacket(1, endpoint, false, packetBuffer, length, 9);
                       else
                           engine.recordPacket(1, endpoint, false, packetData, packetLength, 10);
                   }
               }
           }

           // A keep-alive goes out on a stream with mediaState 3 or more, unless the engine always
           // sends. The keep-alive interval must be non-zero and exceeded, and the audio device
           // must not be busy.
           if (endpoint != null && endpoint.mediaState >= 3 && !engine.alwaysSendRtp && engine.rtpKeepAliveInterval != 0
                   && SipEngine.getTickCount() - lastKeepAliveTime > engine.rtpKeepAliveInterval && !engine.audioDevice.isBusy()) {
               // keep-alive: the payload is sent zeroed
               if (engine.rtpKeepAliveInterval != 0) {
                   lastKeepAliveTime = SipEngine.getTickCount();
               }
               // Only the copy in packetBuffer is zeroed; packetData is left intact.
               for (int i = codecIndex; i < codecIndex + packetLength; i++) {
                   packetBuffer[i] = 0;
               }
               errorPos = 7261;
               if (engine.rtpLogLevel >= 12) {
                   log(12, "EVENT,sending keep-alive rtp packet " + SipEngine.intToStr(codecIndex) + " " + SipEngine.intToStr(packetLength) + " " + SipEngine.intToStr(endpoint.mediaState) + " " + SipEngine.longStr(SipEngine.getTickCount() - lastKeepAliveTime) + " " + SipEngine.longStr(engine.rtpKeepAliveInterval));
               }
               receiveRtp(packetBuffer, packetLength + codecIndex, codecIndex, false);
           }
           else if (endpoint != null && endpoint.mediaState >= 3 && !engine.alwaysSendRtp && !engine.canSend(endpoint)) {
               // sending not allowed: the packet is dropped
               countFrame();
               if (engine.rtpLogLevel >= 12) {
                   log(12, "EVENT,packet dropped because muted and rtpkeepaliveival not reached yet " + SipEngine.intToStr(codecIndex) + " " + SipEngine.intToStr(packetLength) + " " + SipEngine.intToStr(endpoint.mediaState) + " " + SipEngine.longStr(SipEngine.getTickCount() - lastKeepAliveTime) + " " + SipEngine.longStr(engine.rtpKeepAliveInterval));
               }
           }
           else {
               errorPos = 7262;
               //send the packet
               if (engine.rtpKeepAliveInterval != 0) {
                   lastKeepAliveTime = SipEngine.getTickCount();
               }
               receiveRtp(packetBuffer, packetLength + codecIndex, codecIndex, false);
           }

           errorPos = 79;
           if (errorCount > 0) {
               errorCount -= 2;
           }
           return true;
       } catch (Throwable ex) {
           if (!handleRunError("ARecord_Send (" + SipEngine.intToStr(errorPos) + ")", ex)) return false;
       }
       return true;
   }

    public AEC audioProcessor = null;
    /**
     * 40000-byte target for monitor resampling, allocated on first use.
     */
    public byte[] convertBuffer = null;
    /**
     * Created on first use in processRecording and reset whenever aecSuppress changes; a non-zero
     * pending value blocks attenuation.
     */
    public VadRecorder vadRecorder = null;
    public int stepCode;

	/**
	 * Processes one frame of PCM in interBuffer. It substitutes queued voice playback, mutes or
	 * drops frames by call state, feeds voice detection and the echo canceller, and applies gain
	 * and inband DTMF. It then records, monitors and encodes the frame, or in a conference passes
	 * the raw PCM straight to receiveRtp. It returns false only on a stop request, a failed encode
	 * hand-off or an error handleRunError rejects. interBuffer needs room beyond interBufferLen,
	 * because cached bytes and resampled playback are written into it.
	 */
	public final boolean processRecording(int interBufferLen, byte[] interBuffer)
	{
        int errorStep = 0;
        try
		{
			if (stopRequested) {
				return false;
			}
			errorStep = 5;
	  
            // suppliedLen tracks the frame length as resampling, AEC and caching change it.
            int suppliedLen = interBufferLen;
			
			// Engine-wide playback takes precedence over the endpoint's own playback.
			if (engine.globalPlayBuffer != null && engine.globalPlayState > 1 && engine.globalPlayLength > 0) {  
                synchronized (engine.playLock)
                {                                            
                	// Playback goes on while a whole frame is left; otherwise it ends.
                	if (engine.globalPlayPos + suppliedLen < engine.globalPlayLength) 
    				{
                		if (engine.globalPlayFormat > 0 && !SipEngine.sameRate(engine.globalPlayFormat, sampleRate)) 
                		{
	    					// When the playback format differs from the capture rate, sourceLength
	    					// gives how many source bytes make one frame, and resample writes the
	    					// converted frame, whose length becomes suppliedLen.
	    					int cntread = SipEngine.sourceLength(interBufferLen, Math.round(sampleRate), engine.globalPlayFormat);
	                
	    					if (engine.logLevel >= 9) {
	    						logState(9, "EVENT, voice playback to remote with covert from " + SipEngine.rateToString(engine.globalPlayFormat) + " to " + SipEngine.rateToString(Math.round(sampleRate))
	    								+ " on line: main (must: " + SipEngine.intToStr(engine.globalPlayState) + ", pos: " + SipEngine.intToStr(engine.globalPlayPos)
	    								+ ", count: " + SipEngine.intToStr(interBufferLen) + ", len: " + SipEngine.intToStr(engine.globalPlayLength)
	    								+ ", consume: " + SipEngine.intToStr(cntread) + ")");
	    					}
	
	    					suppliedLen = SipEngine.resample(engine.globalPlayBuffer, engine.globalPlayPos, cntread, interBuffer, engine.globalPlayFormat, Math.round(sampleRate));                     
	                    
	                        engine.globalPlayPos+=cntread;
                		}
                		else
                		{
                			if (engine.logLevel >= 9) {
                				logState(9, "EVENT, voice playback to remote with noconvert on line: main (must: " + SipEngine.intToStr(engine.globalPlayState)
                						+ ", pos: " + SipEngine.intToStr(engine.globalPlayPos) + ", count: " + SipEngine.intToStr(suppliedLen)
                						+ ", len: " + SipEngine.intToStr(engine.globalPlayLength) + ")");
                			}
                			// Same rate: a straight copy of suppliedLen bytes.
                			System.arraycopy(engine.globalPlayBuffer, engine.globalPlayPos, interBuffer, 0, suppliedLen);
                			engine.globalPlayPos += suppliedLen;
                		}

                		// realtime playback: skip ahead when the end of the buffer is near
                        if (engine.realtimePlayback>0 && engine.globalPlayPos+suppliedLen>engine.globalPlayLength && (engine.globalPlayPos+320)>engine.globalPlayLength
                        		&& engine.globalPlayLength-9000>engine.globalPlayPos) 
                        {   
                        	int followup= (suppliedLen < 160) ? 160 : ((suppliedLen > 320) ? 320 : suppliedLen );                       
                        	if (engine.logLevel >= 5) {
                        		log(5, "EVENT, realtime voice playback followup " + SipEngine.intToStr(followup) + " bytes");
                        	}     
                            engine.globalPlayPos += followup;                                      
                        }    
                	}    
                	else 
                	{   
                        if (engine.logLevel >= 5) {
                        	log(5, "EVENT, voice playback to remote finished. must: " + SipEngine.intToStr(engine.globalPlayState) + ", pos: " + SipEngine.intToStr(engine.globalPlayPos) + ", count: " + SipEngine.intToStr(suppliedLen) + ", length: " + SipEngine.intToStr(engine.globalPlayLength) + ", capacity: " + SipEngine.intToStr(engine.globalPlayCapacity));
                        }

                        // The end is announced with a PLAYREADY event naming the line and call, or
                        // "global" when there is no stream.
                        if (endpoint != null) {   
                            engine.sendEvent(210, "PLAYREADY," + SipEngine.intToStr(endpoint.line) + "," + endpoint.callId, false);
                        } else {
                            engine.sendEvent(211, "PLAYREADY,null,global", false);  
                        }

                        // State 3 drops to 0; other states are left as they are.
                        if (engine.globalPlayState == 3) {
                            engine.globalPlayState = 0;
                        }

                        engine.globalPlayLength = 0;
                        engine.globalPlayPos = 0;
                        // Skew measurement restarts with the next packet.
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
                	// Endpoint playback also stops once the stream reaches state 15.
                	if (endpoint.playPos + suppliedLen < endpoint.playLength && endpoint.state < 15)
                    {                    	
                		int received=endpoint.playFormat; 
                		if (received>0 && !SipEngine.sameRate(received, sampleRate)) 
                		{                  
                            // Source bytes needed, computed with the playback format as the source rate.
                            int cntread = SipEngine.sourceLength(interBufferLen, Math.round(sampleRate), endpoint.playFormat);

                            if (engine.logLevel >= 9) {
                            	logState(9, "EVENT, voice playback to remote with convert from " + SipEngine.rateToString(endpoint.playFormat) + " to " + SipEngine.rateToString(Math.round(sampleRate)) 
                            			+ "Hz on line: " + SipEngine.intToStr(endpoint.line) + " (must: " + SipEngine.intToStr(engine.globalPlayState) + ", pos: " + SipEngine.intToStr(engine.globalPlayPos)
                            			+ ", count: " + SipEngine.intToStr(interBufferLen) + ", consume: " + SipEngine.intToStr(cntread) + ", len: " + SipEngine.intToStr(engine.globalPlayLength)
                                		+ ", allocsize: " + SipEngine.intToStr(allocSize) + ")");
                            }
                            
                            suppliedLen = SipEngine.resample(endpoint.playBuffer, endpoint.playPos, cntread, interBuffer, endpoint.playFormat, Math.round(sampleRate));

                            endpoint.playPos+=cntread;                           
                		}
                		else 
                		{
                            if (engine.logLevel >= 9) {
                            	logState(9, "EVENT, voice playback to remote with noconvert on line: " + SipEngine.intToStr(endpoint.line) + " (must: " + SipEngine.intToStr(engine.globalPlayState) + ", pos: " + SipEngine.intToStr(engine.globalPlayPos)
                            			+ ", count: " + SipEngine.intToStr(interBufferLen) + ", len: " + SipEngine.intToStr(engine.globalPlayLength)
                            			+ ", format: " + SipEngine.intToStr(endpoint.playFormat) + ", samplerate: " + SipEngine.floatStr(sampleRate) + ")");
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
                        		logState(5, "EVENT, realtime voice playback ep followup " + SipEngine.intToStr(followup) + " bytes");
                        	}
                        	endpoint.playPos += followup;
                        }                      
            		}
                	else 
                	{
                        logState(5, "EVENT, voice playback to remote finished from ep. must: " + SipEngine.intToStr(endpoint.playState) + ", pos: " + SipEngine.intToStr(endpoint.playPos)
                                + ", count: " + SipEngine.intToStr(interBufferLen) + ", length: " + SipEngine.intToStr(endpoint.playLength) + ", capacity: " + SipEngine.intToStr(endpoint.playCapacity) );

                        engine.sendEvent(212, "PLAYREADY," + SipEngine.intToStr(endpoint.line) + "," + endpoint.callId, false);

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
           
            // From call phase 3 on, a missing target triggers a new search; if none is found, the
            // frame is discarded and the loop yields.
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
                      Thread.sleep(0L, 1);
                      return true;
                  }
            }
            	 
             // Before answer (stream state 7 to 11, call phase below 3 and tempMuteLevel below 5)
             // the frame is zeroed unless the audio device bypasses muting.
             if (engine.tempMuteLevel < 5 && engine.callPhase < 3 && endpoint != null && endpoint.state < 12 && endpoint.state >= 7 && !engine.audioDevice.bypassMute())
              {
        		   for (int i = 0; i < suppliedLen; i++)
                   {                    
        			   interBuffer[i] = 0;
                   }
              }
              else if (engine.externalAudio>0 && endpoint != null && (endpoint.holdLocal>=3 || endpoint.holdRemote>=3) && !engine.audioDevice.bypassMute()) 
              { 
            	  // On hold with engine.externalAudio set, the frame becomes an empty sendExtern
            	  // call, which returns at once unless engine.processEmptyFrames is set.
            	  return sendExtern(0, interBuffer);
              }
              else if ((engine.sendOnHold || engine.isSendOnHold(endpoint)) && endpoint != null && (endpoint.holdLocal>=3 || endpoint.holdRemote>=3) && !engine.audioDevice.bypassMute())
              {
        		  // On hold with send-on-hold, silence goes out in place of the mic signal.
        		  for (int i = 0; i < suppliedLen; i++)
                  {                    
        			  interBuffer[i] = 0;
                  }
              }
             debugStep = 23;
             
            // A pending rate change from changePayload or the engine is carried out here, and the
            // current frame is discarded.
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
	        // Voice detection needs VAD enabled or vadMode above 2, an active unredirected call in
	        // state 12 to 14 and no playback. The output stream rate must match, capture must be
	        // narrowband unless vadWideband is set, and vadLevel must be above 1 or the call not
	        // on hold. Streams whose to contains -test, and retryCount 3 or more, exclude it.
	        boolean redir = (endpoint == null || !endpoint.redirected) && (engine.isVadEnabled() || engine.vadMode > 2) && engine.globalPlayBuffer == null
	        		&& endpoint != null && endpoint.playBuffer == null && endpoint.output != null && (engine.vadWideband || sampleRate<9000f)
	        		&& sampleRate == endpoint.output.sampleRate && endpoint.state>=12 && endpoint.state<15
	        		&& (engine.vadLevel>1 || (endpoint.holdLocal < 1 && endpoint.holdRemote < 1))
	        		&& !endpoint.to.contains("-test") && retryCount < 3;
	          
            if (!redir)
            {
            	// Leaving detection clears any silence hold that was running.
            	if (cookie != 0) cookie = 0L;	
            }
            else
            {
               debugStep=26;            
               if (endpoint.recordFilter==null) endpoint.recordFilter = new RecordingFilter(true, engine, 1, "rec");
               if (endpoint.recordFilter != null)
               {          	
                   endpoint.recordFilter.process(suppliedLen,interBuffer);        

	              // engine.speaking follows the filter, and speakingChanged is raised on each
	              // change.
	              if (endpoint.recordFilter.isSpeaking())
	              {    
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
	              
	              // Silence suppression drops frames once silenceCount exceeds 20 while nobody
	              // speaks, if silence or noise suppression is on; the first silent frame starts
	              // the timer and is dropped.
	              if (silenceCount>20 && !endpoint.recordFilter.isSpeaking() && (engine.silenceSuppress > 0 || engine.noiseSuppress>0))
	              {
	            	  debugStep=27;    
	            	  if (logOnce) {
	                  	 logOnce=false; 		                  					                  	
	                     log(5, "EVENT, audio recording run wait for isspeaking silencesupress");
	            	  }	           				                   
	            	  if (cookie == 0L) {
	                      cookie = SipEngine.getTickCount();	            
	                      countFrame();                 
	                      return true;
	                  } else {
	                      // Once SipEngine.getTickCount() has moved more than 25000 past the start, one
	                      // frame is let through and the timer restarts on the next silent frame.
	                      if (SipEngine.getTickCount() - cookie > 25000L) {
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
            		&& (engine.aecForce == 1 || engine.aecDelayUntil == 0L || SipEngine.getTickCount() > engine.aecDelayUntil)
            		&& !endpoint.isMuted() && endpoint.output != null && retryCount < 3 && sampleRate == endpoint.output.sampleRate
            		&& !engine.aecFailed && endpoint.state >= 13 && endpoint.state < 15
            		&& endpoint.holdLocal < 1 && endpoint.holdRemote < 1 && engine.globalPlayState < 1 && endpoint.playState < 1;

            // Each failure below is marked in errorStep for the error log.
            if (useAec)
            {
              errorStep=3201;
              try
              {
                debugStep=28;  
                
                // An aec built for another sample rate is destroyed; the check is repeated under
                // aecLock because other threads may replace it meanwhile.
                if (endpoint.aec != null && sampleRate != endpoint.aec.sampleRate)
                {
              	  errorStep=3202;
              	  if (engine.logLevel >= 4)
	                   {
	                      log(4, "EVENT, destroying aec on rec with samplerate " + SipEngine.intToStr((int)endpoint.aec.sampleRate));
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
              // Created once per stream, checked again under aecLock; test streams are left
              // without one.
              if (endpoint.aec == null && endpoint.to.indexOf("-test")<0)
               {
                   debugStep=29;
                   synchronized (engine.aecLock) {
                	   debugStep=102; 
                       if (endpoint.aec == null)
                       {
                           debugStep=30;
                    	   if (engine.logLevel >= 4)
                           {
                              log(4, "EVENT, creating aec on rec with samplerate " + SipEngine.intToStr((int)sampleRate));
                           }
                            errorStep=3206;
                            endpoint.aec = new AEC(endpoint, "rec");
                            errorStep=3207;                           
                            endpoint.aec.sampleRate=sampleRate;              	               
                               
                            int res = 0;          
                            try 
                            {
                            	res = endpoint.aec.configure(0, engine.aecMode, engine.agcMode, engine.echoSuppress, engine.noiseSuppress, endpoint.micVolume, Math.round(sampleRate), frameMultiplier*frameSize);
                            }
                            catch (Throwable t)
                            {  
                            	errorStep=3208;
                            	throw t;
                            }  	               
                            // configure returning less than 1 marks the AEC as failed for the
                            // whole engine, which turns this block off from then on.
                            if (res < 1) {
                            	errorStep=3209;
                            	engine.aecFailed = true;                         	               
                            }
                            else 
                            {
                            	try 
                            	{  		                 
                            		// If start throws, the stream's aec is dropped and the engine
                            		// is marked failed.
                            		endpoint.aec.start();	
                            	}
                            	catch(Throwable t2)
	                            {
                            		errorStep=32081;
                            		engine.logException(4, "audiorecorder failed to start aec (" + SipEngine.intToStr(32081) + ")", t2);
                            		engine.aecFailed = true;      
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
                if (endpoint.aec != null && endpoint.aec.initialised && !engine.aecFailed)
                {
                	errorStep=3211;
                   // The canceller may return fewer bytes than it received, or 0 while it fills
                   // up, and the new length is carried on.
                   int intr=endpoint.aec.processRecordedLocal(suppliedLen,interBuffer);
                   if (intr != suppliedLen)
                   {                  
                      if (engine.logLevel > 4) {
                    	  log(5, "EVENT, aec modified size from " + SipEngine.intToStr(suppliedLen) + " to " + SipEngine.intToStr(intr));
                      }
                       
                      suppliedLen=intr;
                   } 
                } 
                // No output yet: the frame is counted but not sent.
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
            	  // Any error marks the AEC failed, so later frames skip it.
            	  engine.aecFailed = true;
            	  if (engine.logLevel > 4) {
            		  engine.logError(3, "audiorecorder.aec (" + SipEngine.intToStr(errorStep) + ")", t);
            	  }
              }
            }
            
            errorStep=7201;     
      
            // prepend the samples cached from a previous short read
            if (bufferPos>0 && buffer2 != null) 
            {
            	// The first copy below moves the current bytes up within interBuffer, which
            	// System.arraycopy handles correctly for overlapping ranges, and the cached bytes
            	// then fill the gap.
            	errorStep=7202;
            	if (interBuffer==null) log(5, "EVENT, nulllll buffer!");
                // The cached bytes go before the current samples, so interBuffer must have room for
                // suppliedLen + bufferPos.
                System.arraycopy(interBuffer, 0, interBuffer, bufferPos, suppliedLen);
                System.arraycopy(buffer2, 0, interBuffer, 0, bufferPos);
                suppliedLen+=bufferPos;
                bufferPos=0;
            }
            
            errorStep=7203;
            // From here the frame is long enough to process; otherwise it is cached at the end.
            if (suppliedLen >= epExtraCount) {
            	
		            errorStep=7205;
	                debugStep=33;
	                // Gain starts from the endpoint's mic volume, or the engine's when there is no
	                // stream.
	                gainFactor=(endpoint!=null ? endpoint.micVolume : engine.micVolume);    
	            
	                if (vadRecorder==null) vadRecorder = new VadRecorder(engine, 55L, "VADrecorder");
		            
		            // The attenuation branch is taken only when every check here fails. That is an
		            // active, unmuted, unheld call paired with its output, where the local filter
		            // hears nobody, the remote side speaks and vadRecorder has nothing pending.
		            // Any one condition that holds leads to the normal branch.
		            if (endpoint == null || endpoint.recordFilter == null || endpoint.isMuted() || (!engine.isVadEnabled() && engine.fastAecLevel <= 1 && engine.echoSuppress <= 1 && engine.vadDetect <= 1) || (!engine.vadWideband && !(sampleRate<9000f)) || endpoint.state>=15
		                    || endpoint.output == null || sampleRate != endpoint.output.sampleRate || endpoint!=endpoint.output.call || endpoint.recordFilter.isSpeaking() || endpoint.output.vad == null || !endpoint.output.vad.isSpeaking() || (endpoint.holdLocal>=1 || endpoint.holdRemote>=1) || vadRecorder.pending!=0L)
		            {  	
		            	
		                debugStep = 35;					
		            	if (aecSuppress) {
		            		log(3, "EVENT,audiorecorder fast aec start to NOT supress");
		            		aecSuppress=false;
		            		vadRecorder.reset();
		            	}     

		                // Normal branch: with fastAecLevel above 1 and a gain away from 1 but
		                // between 0.5 and 10, local speech against a silent remote side raises the
		                // gain by 20 %, or by 30 % with audioProfile 2.
		                if (engine.fastAecLevel > 1 && (gainFactor<0.9f || gainFactor>1.1f) && gainFactor>0.5f && gainFactor<(float) 10.0f) 
		                {  	
		                	if ( endpoint != null && endpoint.recordFilter != null && !endpoint.isMuted() && (engine.vadWideband || (sampleRate<9000f))  
			                     && endpoint.state<15  && endpoint.output != null && sampleRate == endpoint.output.sampleRate   
			                     && endpoint == endpoint.output.call && endpoint.recordFilter.isSpeaking() && endpoint.output.vad != null && !endpoint.output.vad.isSpeaking() && (endpoint.holdLocal<1 && endpoint.holdRemote<1))
		                	{	                               
		                		gainFactor *= (engine.audioProfile==2 ? 1.30f : 1.20f);           		           		                       
		                	}	
		                }
		            }
		            else
		            {
		            	errorStep=7206;
		                debugStep = 34;                   
		                // Attenuation: an engine.fastAecDivider other than 1 divides the gain, and
		                // a divider below 1 multiplies it by 0.01. Otherwise fastAecLevel 2 and
		                // above keeps 30 % (20 % with audioProfile 2) and level 1 keeps 60 % (40
		                // %). Level 0 keeps 80 % (60 %), and only when the gain is already away
		                // from 1. Gain 1.0 with fastAecLevel 2 gives 0.3.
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
	                // Samples are scaled only when the gain lies outside 0.9 to 1.1, and results
	                // are clamped to -32767 through 32766, so 20000 × 2 becomes 32766.
	                if (gainFactor<0.9f || gainFactor>1.1f) {
	                	try {
		                	debugStep = 36;
		                int half=suppliedLen/2;                 
		                    for (int i = 0; i < half; i++) {
		                    	int tmp = Math.round(gainFactor * PcmUtil.readSample(2*i, interBuffer));
		    
		                    	if (tmp >= 32767) {
		                    		tmp=32766;
		                        } else if (tmp <= -32768) {
		                        	tmp=-32767;
		                        }
		    
		                    	PcmUtil.writeSample((short) tmp, interBuffer, 2*i);                   
		                    }
	                	}
	                	catch (Throwable t3) { engine.logError(3, "audiorecorder.setvolume (" + SipEngine.intToStr(errorStep) + ")", t3); }   
	                }            
	                errorStep=6;               
                
                debugStep = 39;
                // Inband DTMF overwrites the frame with silence or tone; a digit is due once no
                // pause is running.
                if (dtmfQueue.length() > 0 && (dtmfDeadline==0 || SipEngine.getTickCount() > dtmfDeadline) )
               {
                	debugStep = 554;
                	errorStep=55101;
                    String next=dtmfQueue.substring(0, 1).trim();
                    // A pause character sets a pause of engine.dtmfPause, and this frame ends here
                    // without being sent.
                    if (next.length() < 1 || next.charAt(0) == ',' || next.charAt(0) == ';') {
                    	if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf space");
                    	dtmfDeadline = SipEngine.getTickCount()+engine.dtmfPause;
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
	                    if (dtmfTone==null) dtmfTone = new DtmfTone(engine, next);
	    
	                    // Each digit is 45 ms of silence and then tone until 195 ms. With frames
	                    // that durationMs rates at 20 ms, the frames at 0, 20 and 40 ms are
	                    // silent, those from 60 to 180 ms carry the tone, and the count of 200
	                    // after the tenth frame ends the digit.
	                    if (sampleCount<45) {
	                    	if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage silence " + SipEngine.intToStr(sampleCount) + " char: " + next + " packet len: " + SipEngine.intToStr(suppliedLen));
		                    for (int i = 0; i < suppliedLen/2; i++)
	                        {		                   
		                        PcmUtil.writeSample((short) 0, interBuffer, 2*i);
		                    }    
	                	} else {
	                		if (engine.dtmfLogLevel > 8) log(9, "EVENT,inband dtmf stage signal " + SipEngine.intToStr(sampleCount) + " char: " + next + " packet len: " + SipEngine.intToStr(suppliedLen));
	                		for (int i = 0; i < suppliedLen/2; i++)
	                        {		                   
	                            PcmUtil.writeSample((short) dtmfTone.nextSample(sampleRate), interBuffer, 2*i);
	                        }    
	                	}    	    
	                	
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
	                // With no open line and no fallback, the frame is dropped after the digit
	                // state has advanced.
	                if (!active2 && retryCount<=0) {
	                	return true;
	                } else if (active) {
	                	active=false;
	                	log(4, "EVENT,sending first inband dtmf packet (" + next + ") " + dtmfQueue);
	                }              
               } 
               
               errorStep=7208;               
               // Call recording gets the processed frame when recording is on for all calls or for
               // this call, and only while the stream's security is absent or in state 3.
               if (endpoint != null && (engine.recordAll > 0 || endpoint.recordCall > 0) && (endpoint.security == null || endpoint.security.state == 3)) 
               {
            	   errorStep=7209;
	               debugStep = 37;
	               endpoint.record(true, interBuffer, suppliedLen, false);
	               debugStep = 38;
               }      
               
               // Conference calls skip monitoring and encoding here and go on below with raw PCM.
               if (endpoint!=null && endpoint.conferenceCount(false)>0) 
               {
            	   debugStep = 40;
            	   errorStep=7210;
               }
               else
               {
	               if (engine.hasMonitor(1, false)) 
	               {
	            	   // Monitor formats: 2 resamples wideband input to 8000 Hz, and 3 and 6 bring
	            	   // rates outside 9000 to 17000 Hz to 16000 Hz. Format 5 does the same and
	            	   // then swaps the byte order. Any other format except 1 gets the frame as it
	            	   // is.
	            	   if (engine.monitorFormat!=1 && (endpoint.security == null || endpoint.security.state == 3)) 
	            	   {                       
		    	           if (engine.monitorFormat==2 && sampleRate > 9000f) {  	        		   	        	      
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
		                       PcmUtil.swapBytes(dnoconsume/2, convertBuffer);
		                       engine.sendMonitor(1, endpoint, false, convertBuffer, dnoconsume, 71);
		    	           }
		    	           else
		    	           {
		                       engine.sendMonitor(1, endpoint, false, interBuffer, suppliedLen, 8);    	            
		    	           }
	            	   }
	               }  
	               
	               if (stopRequested) {
	       			   return false;
	               }
	               
	               errorStep=75554;  
	               // encodeExtern either encodes the frame before returning or queues a copy of
	               // it, so interBuffer can be reused after this call.
	               if (encodeExtern(suppliedLen, interBuffer)==false) {
	            		   return false;
		           }
	               return true;
               }

               // conference: fall back to narrowband codecs and samplerate
               if ((payloadType == engine.speexWbPayload || payloadType == engine.speexUwbPayload) ) {
            	   // In a conference, wideband Speex falls back to the engine default, else the
            	   // preferred codec, else payload 0.
            	   log(4, "WARNING, wideband speex rec codec on conf. changing to narrowband");	     
        		   if (engine.getDefaultPayload() != engine.speexWbPayload 
        				   && engine.getDefaultPayload() != engine.speexUwbPayload) payloadType = engine.getDefaultPayload();
        		   else if (engine.preferredCodec != engine.speexWbPayload 
    	        		   && engine.preferredCodec != engine.speexUwbPayload) payloadType = engine.preferredCodec;
        		   else payloadType = 0;    		   
        		   errorCode = engine.codecForPayload(payloadType, false);
               }
               // Wideband Opus becomes narrowband Opus. A wideband line is reopened at 8000 Hz;
               // otherwise only the buffers are rebuilt.
               if ((payloadType == engine.opusWbPayload || payloadType == engine.opusSwbPayload || payloadType == engine.opusFbPayload)) {
            	   log(4, "WARNING, wideband opus rec codec on conf. changing to narrowband");	 
        		   errorCode=-109; 
        		   payloadType = engine.opusNbPayload;     
        		   if (sampleRate > 9000f) {
	   	                sampleRate = 8000f;	          
	   	                log(4, "WARNING, wideband rec samplerate on conf a");	     
		                reopen(4);  
		                return true;  	                 
	   	           }
        		   else initBuffers();    
               }		   
               
               // Any remaining wideband rate is reopened at 8000 Hz, and this frame is dropped.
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
                       && (SipEngine.getTickCount()-lastKeepAliveTime > engine.keepAliveInterval)) 
               {    
            	   debugStep = 41; 
                   if (engine.keepAliveInterval != 0) {
                	   lastKeepAliveTime = SipEngine.getTickCount();                    
                   }
                   
                   // Unless the device bypasses muting, the keep-alive carries silence.
                   if (!engine.audioDevice.bypassMute()) {
                       for (int i = 0; i < suppliedLen; i++)
                       {                    
                           interBuffer[i] = 0;
                       }
                   }  
                   
                   errorStep=7211;
                   // The PCM goes to receiveRtp with payload offset 0, without a header built
                   // here.
                   receiveRtp(interBuffer, suppliedLen, 0, false);
                   
               }
               else if (active2 || retryCount>0) 
               {
            	   // Without local hold every frame is passed on; on local hold without
            	   // send-on-hold, nothing goes out between keep-alives.
            	   if (!(endpoint != null && endpoint.holdLocal>=3 && !engine.sendOnHold && (!engine.isSendOnHold(endpoint)))) {
            		   debugStep = 42;
            		   errorStep=7212;
                       if (engine.keepAliveInterval != 0) lastKeepAliveTime = SipEngine.getTickCount();                    
                   
                       receiveRtp(interBuffer, suppliedLen, 0, false);
            	   }
               } 
               
            } else {
            	errorStep=7204;
            	debugStep=321;                     
            	
            	// Logged once per instance; every short frame is still cached.
            	if (logOnceCache) {
              	 logOnceCache=false;
            	 log(5, "EVENT, audio recording rec only " + SipEngine.intToStr(suppliedLen) + " but the minimum is " + SipEngine.intToStr(epExtraCount) + ". caching.");
            	}
            	
                // Created once at allocSize; bufferPos is the write position.
                if (buffer2 == null) buffer2 = new byte[allocSize];                
                errorStep=7904;
                System.arraycopy(interBuffer, 0, buffer2, bufferPos, suppliedLen);
                bufferPos+=suppliedLen;   
            }
        }
        catch (Throwable t)
        {
        	return handleRunError("ARecord_PreprocessIntern (" + SipEngine.intToStr(errorStep) + ")", t);
        }  
		return true;
	}


    /**
     * True while openInnerEx runs its attempts.
     */
    public boolean openInProgress = false;
    public final int presetMode = 0;
    public final byte[] frameBuffer = null;

    /**
     * Checks whether reads arrive at the pace frameMs promises. On a slow recorder with AEC, it
     * removes the AEC and may turn AEC off engine-wide. It acts only on a weak device: performance
     * level below 6, and index 5000 or less or level below 4. The first check comes after more
     * than 100 frames and 2 s, the second after more than 700 frames and 7 s, both counted from
     * firstSendTime.
     */
    public final void CheckRIValStat() {
        if (engine.getPerformanceLevel() < 6 && (engine.getPerformanceIndex(true) <= 5000 || engine.getPerformanceLevel() < 4)
                && ((errorCode2 == 0 && frameCount > 100 && SystemClock.elapsedRealtime() - firstSendTime > 2000 && firstSendTime != 0 && frameMs > 0)
                || (errorCode2 == 1 && frameCount > 700 && SystemClock.elapsedRealtime() - firstSendTime > 7000 && firstSendTime != 0 && frameMs > 0))) {
            try {
                errorCode2++;

                // The recorder is slow when the elapsed time in frames exceeds the frame count by
                // more than 10 %: 2500 ms at 20 ms is 125 frames, over 101 × 1.1 = 111.1.
                firstSendTime = SystemClock.elapsedRealtime() - firstSendTime;

                // average read interval per frame, compared with the expected frame length
                if (firstSendTime / frameMs > frameCount * 1.1) {
                    if (engine.highRecorderCpuUsage < 10) {
                        engine.highRecorderCpuUsage++;
                        engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highRecorderCpuUsage));
                    }
                    if (endpoint != null && endpoint.aec != null) {

                        log(3, "WARNING, check packet read frame ival is " + Long.toString(firstSendTime / frameCount) + " instead of " + Long.toString(frameMs) + " with aec");

                        // stop the echo canceller; errors while stopping it are ignored
                        synchronized (engine.aecLock) {
                            if (endpoint != null && endpoint.aec != null) {
                                try {
                                    endpoint.aecStopped = true;
                                    endpoint.aec.destroy();
                                } catch (Throwable t) {
                                }
                                endpoint.aec = null;
                            }
                        }

                        // From the second slow result on, AEC is held off for 240 s.
                        if (engine.highRecorderCpuUsage > 1) {
                            log(3, "WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                            if (engine.aecOffLevel < 1) {
                                engine.aecOffLevel = 1;
                            }
                            long previousLoadCheckTime = engine.loadCheckTime;
                            engine.loadCheckTime = SystemClock.elapsedRealtime() + 240000;

                            // After more than four slow results AEC is turned off for this
                            // process, but only if no earlier hold-off was still running.
                            // doaeccalculated and a note are saved, and the hold-off is extended
                            // to 3900000 ms.
                            if (engine.highRecorderCpuUsage > 4) {
                                engine.aecOffLevel = 2;

                                if (previousLoadCheckTime == 0 || previousLoadCheckTime < SystemClock.elapsedRealtime()) {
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

                                // If every processing option is already 0, processing is turned
                                // off entirely; otherwise the options are set to 0.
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
                                engine.loadCheckTime = SystemClock.elapsedRealtime() + 3900000;
                            }
                        }

                    } else {
                        log(3, "WARNING, check packet read frame ival is " + Long.toString(firstSendTime / frameCount) + " instead of " + Long.toString(frameMs) + " without aec");

                    }
                } else {
                    // A good check lowers the usage by 1, or by 2 after the 700-frame check, not
                    // below 0.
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

                // The window is reset; the next round starts when firstSendTime is set again.
                firstSendTime = 0;
                frameCount = 0;
            } catch (Throwable ex) {
                engine.logException(1, "audiorecorder.CheckRIValStat", ex);
            }
        }
    }

    /**
     * Applies the same level filter and status suffix as logState, but always writes through
     * engine.writeLog and never through the endpoint.
     */
    public final void log(int prio, String str) {
        if (engine == null || (!(prio <= 1 || prio <= engine.logLevel))) return;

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
            str += engine.modeToString(errorCode, 0);
            str += ", read: ";
            str += bytesRead + ", failed: ";
            str += errorCount2 + "]";

            engine.writeLog(prio, str, false);
        }
    }

    /**
     * Hands a captured frame to processRecording, either directly on this thread or through the
     * type 2 queue. recordQueueMode below 1 always goes direct. Mode 1 goes direct while the
     * performance level, read on the first call and cached, is below 2. Otherwise the queue is
     * created and started on first use. Empty input and a terminating engine count as success.
     */
    public final boolean preprocessExtern(int length, byte[] buffer) {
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
                if (lastIndex < 0) {
                    lastIndex = engine.getPerformanceLevel();
                }
                if (lastIndex < 2) {
                    return processRecording(length, buffer);
                }
            }

            step = 2;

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

            // The queue gets its own copy with 64 spare bytes, so buffer can be refilled by the
            // next read.
            audioData.data = new byte[length + 64];

            step = 5;

            System.arraycopy(buffer, 0, audioData.data, 0, length);

            step = 6;

            eventListener.add(audioData);

        } catch (Throwable ex) {
            engine.logException(3, "audioplayer.ARecord_PreprocessExtern (" + step + ")", ex);
            return false;
        }

        return true;
    }

    /**
     * Passes an encoded frame to sendRtpPacket, directly or through the type 4 queue. The choice
     * is made on the first call and kept: recordQueueMode below 1 sends directly, above 1 uses the
     * queue, and 1 sends directly while the performance level is below 6. Empty frames are ignored
     * unless engine.processEmptyFrames is set. Unlike preprocessExtern, it returns true after an
     * exception.
     */
    public final boolean sendExtern(int length, byte[] buffer) {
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
            engine.logException(3, "audioplayer.ARecord_SendeExtern (" + step + ")", ex);
        }

        return true;
    }

    /**
     * Searches for a new target with no stream excluded.
     */
    public final void clearEp() {
        assignToBestEp(null);
    }

    /**
     * Tries openRecorder up to maxAttempts times, with the attempt number as try count, which
     * selects other sources and buffer sizes. It stops early when the stream ends or the engine
     * terminates, and after the third failure it waits 150 ms and resets the profile. It returns
     * true on success. It also returns true when no device opened but engine.fallbackMode is
     * positive; retryCount then lets frames be sent without a device. openCode is only logged.
     */
    public final boolean openInnerEx(int openCode, int mode, int maxAttempts, MediaStream ep) {
        try {
            openInProgress = true;
            startTime = 0;
            stage = 13;
            log(5, "EVENT,check start media 4009 " + Integer.toString(openCode));

            opened = false;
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
                if (attempt == 2) {
                    log(5, "EVENT,check start media 4011");
                    SipEngine.sleepMs(150L);
                    jitterBuffer.reset(63);
                }
            }

            stage = 15;
            log(5, "EVENT,check start media 4012");
            openInProgress = false;
            startTime = 0;

            // A stream that ended meanwhile leads to terminate through handleClosedEp.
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
                // No fallback is granted with recorderPolicy 1 and more than one call; otherwise a
                // positive fallbackMode becomes retryCount.
                if (fallback > 0) {
                    retryCount = fallback;
                    // The next load check is moved one hour ahead.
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
     * Makes ep the target if its state is 7 to 14. It links ep back to this recorder, adds it to
     * the list and applies its payload type. ep is not added when it is already listed, when the
     * list holds a null entry, or while the engine terminates. It returns false for null, for a
     * state out of range and after an error.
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

            if (!found) {
                for (Iterator nullIter = endpoints.iterator(); nullIter.hasNext(); ) {
                    if ((MediaStream) nullIter.next() == null) {
                        found = true;
                        break;
                    }
                }
            } else step = 62;


            if (!found) {
                if (engine != null && !engine.terminating) {
                    step = 8;
                    endpoints.add(endpoint);
                }
            }

            step = 9;

            // Code 1 marks this caller in the payload log.
            changePayload(endpoint.getPayloadType(), 1, false);
            return true;

        } catch (Throwable ex) {
            if (engine != null)
                engine.logException(3, "audiorecorder.AssignEpIntern (" + step + ") ", ex);
        }
        return false;
    }

    /**
     * Uses mediaStream when its state is 7 to 14; otherwise runs a full search with nothing
     * excluded. Null is ignored.
     */
    public final void assignEp(MediaStream mediaStream) {
        if (mediaStream == null) return;

        try {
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

    /**
     * Queues digits for inband tones. More than 32 pending characters are discarded before the new
     * text is added, so 33 pending plus "5" leaves "5".
     */
    public final boolean appendText(String text) {
        if (text == null || text.length() < 1) return false;
        if (dtmfQueue.length() > 32) {
            dtmfQueue = "";
        }
        dtmfQueue += text;
        return true;
    }

    /**
     * Queues digits for RFC 2833 events. ep first becomes the target if eligible, and the same
     * 32-character cap applies.
     */
    public final boolean appendEpText(MediaStream ep, String text) {
        if (text == null || text.length() < 1) return false;

        assignEp(ep);

        if (dtmfDigits.length() > 32) {
            dtmfDigits = "";
        }
        dtmfDigits += text;
        return true;
    }


    public AudioQueue audioQueue;

    // Encodes one recorded frame with the current payload's codec and hands it on for sending.
    // A sample rate that does not fit the codec makes the recorder reopen instead.
    public final boolean encodeFrame(int datalen, byte[] samples) {
        // step tells the error report which stage failed
        int step = 1;
        try {
            if (stopRequested) {
                return false;
            }
            debugStep = 43;
            step = 662;

            int rtplen;
            // pt is read once, so a concurrent changePayload cannot switch codecs in the middle of
            // a frame.
            int pt = payloadType;

            // μ-law gives one byte per 16-bit sample, so 320 PCM bytes become 160 payload bytes.
            if (pt == 0) { //PCMU 8000/1
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    // A narrowband codec on a wideband line sets the rate to 8000 and calls
                    // reopen. This frame is dropped and true returned, as in every rate branch
                    // below.
                    sampleRate = 8000.0F;
                    reopen(5);
                    return true;
                }
                rtplen = datalen / 2;
                step = 100520;
                PcmUtil.encodeUlaw(samples, rtplen, scratchBuffer);
                // Each PCMU or PCMA frame clears engine.opusEncoding; the Opus branches set it
                // only when they create an encoder.
                engine.opusEncoding = false;
            } else if (pt == 8) { //PCMA 8000/1
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(6);
                    return true;
                }
                rtplen = datalen / 2;
                step = 100521;
                engine.opusEncoding = false;
                int alawMode = engine.alawMode;
                // engine.alawMode picks the A-law encoder: 1 AlawConverter, 2 the CodecHolder,
                // anything else PcmUtil.
                if (alawMode == 1) {
                    AlawConverter.encode(0, rtplen, samples, scratchBuffer);
                } else if (alawMode == 2) {
                    if (codecHelper == null) {
                        codecHelper = new CodecHolder();
                    }
                    codecHelper.encode(samples, rtplen * 2, scratchBuffer);
                } else {
                    PcmUtil.encodeAlaw(samples, rtplen, scratchBuffer);
                }
            } else if (pt == 3 && engine.gsmEnabled > 0) { //gsm13 8000/1
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(7);
                    return true;
                }

                // the native gsm codec is preferred, the java one is the fallback
                if (gsmCodec == null && audioCodec == null) {
                    gsmCodec = new gsmnative(engine);
                    if (!gsmCodec.init(true)) {
                        audioCodec = new GsmCodec(engine);
                    }
                }

                if (audioCodec != null) {
                    step = 100522;
                    rtplen = audioCodec.pcmToGsm(samples, datalen, scratchBuffer);
                } else {
                    step = 100523;
                    rtplen = gsmCodec.encode(samples, datalen, scratchBuffer);
                }
            } else if (pt == 18 && engine.g729Enabled > 0) { //g729 8000/1
                // Payload 18 uses g9Encoder, created and initialised on first use.
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(8);
                    return true;
                }

                if (g9Encoder == null) {
                    g9Encoder = new g9main(engine);
                    g9Encoder.init(true);
                    engine.opusEncoding = false;
                }

                step = 100525;
                rtplen = g9Encoder.encode(samples, datalen, scratchBuffer);
            } else if (pt == engine.ilbcPayload && engine.ilbcEnabled > 0) { //ilbc
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(9);
                    return true;
                }

                if (ilbcCodec == null) {
                    ilbcCodec = new ilbcwrap(engine);
                    ilbcCodec.init(true);
                    engine.opusEncoding = false;
                }

                step = 100526;
                rtplen = ilbcCodec.encode(samples, datalen, scratchBuffer);
            } else if (pt == engine.speexNbPayload && engine.speexNbEnabled > 0) { //speexnb
                step = 100500;
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(10);
                    return true;
                }

                // Created once with the Speex library's init arguments mode 0, quality 3, 8000 Hz
                // and one channel, then given the engine's complexity.
                if (speexEncoder == null) {
                    step = 100501;
                    speexEncoder = new SpeexEncoder();
                    speexEncoder.init(0, 3, 8000, 1);
                    speexEncoder.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100502;
                rtplen = speexEncode(speexEncoder, samples, datalen, scratchBuffer);
            } else if (pt == engine.speexWbPayload && engine.speexWbEnabled > 0 && channelCount2 > 0) { //speexwb
                // The wideband branches need channelCount2 above 0; without it such payloads fall
                // through to the final μ-law branch.
                step = 7220;
                // The line must run at 15000 to 17000 Hz; otherwise it is reopened at 16000.
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    step = 7221;
                    sampleRate = 16000.0F;
                    reopen(11);
                    return true;
                }

                step = 7222;
                if (speexEncoder2 == null) {
                    step = 7223;
                    speexEncoder2 = new SpeexEncoder();
                    step = 7224;
                    speexEncoder2.init(1, 6, 16000, 1);
                    step = 7225;
                    speexEncoder2.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 110503;
                // Inputs below 320 bytes are logged as a warning but still encoded.
                if (datalen < 320) {
                    log(5, "WARNING, passing " + SipEngine.intToStr(datalen) + " bytes for speexwb");
                }
                rtplen = speexEncode(speexEncoder2, samples, datalen, scratchBuffer);
            } else if (pt == engine.speexUwbPayload && engine.speexUwbEnabled > 0 && channelCount2 > 0) { //speexuwb
                step = 7226;
                if (sampleRate < 31000.0F || sampleRate > 33000.0F) {
                    sampleRate = 32000.0F;
                    reopen(12);
                    return true;
                }

                if (speexEncoder3 == null) {
                    step = 7227;
                    speexEncoder3 = new SpeexEncoder();
                    speexEncoder3.init(2, 8, 32000, 1);
                    speexEncoder3.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100506;
                rtplen = speexEncode(speexEncoder3, samples, datalen, scratchBuffer);
                // Results shorter than channelMode, and any result while neither a line nor a
                // fallback is active, are not sent.
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == 104 && engine.speexNbEnabled > 0) { //speexnb
                // The fixed numbers 104, 105, 106 and 110 to 113 are also matched, after the
                // engine's configured payload numbers have been checked.
                step = 7228;
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(13);
                    return true;
                }

                if (speexEncoder == null) {
                    step = 7229;
                    speexEncoder = new SpeexEncoder();
                    speexEncoder.init(0, 3, 8000, 1);
                    speexEncoder.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100508;
                rtplen = speexEncode(speexEncoder, samples, datalen, scratchBuffer);
            } else if (pt == 105 && engine.speexWbEnabled > 0 && channelCount2 > 0) { //speexwb
                step = 7230;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopen(14);
                    return true;
                }

                if (speexEncoder2 == null) {
                    step = 7231;
                    speexEncoder2 = new SpeexEncoder();
                    speexEncoder2.init(1, 6, 16000, 1);
                    speexEncoder2.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100510;
                rtplen = speexEncode(speexEncoder2, samples, datalen, scratchBuffer);
            } else if (pt == 106 && engine.speexUwbEnabled > 0 && channelCount2 > 0) { //speexuwb
                step = 7232;
                if (sampleRate < 31000.0F || sampleRate > 33000.0F) {
                    sampleRate = 32000.0F;
                    reopen(15);
                    return true;
                }

                if (speexEncoder3 == null) {
                    step = 7233;
                    speexEncoder3 = new SpeexEncoder();
                    speexEncoder3.init(2, 8, 32000, 1);
                    speexEncoder3.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100512;
                rtplen = speexEncode(speexEncoder3, samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == engine.opusNbPayload && engine.opusNbEnabled > 0) { //opus 8000
                step = 7234;
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(16);
                    return true;
                }

                // Narrowband Opus uses mode code -109.
                if (encoderBuffer == null) {
                    step = 7235;
                    encoderBuffer = new Opuswrap();
                    encoderBuffer.init(-109, engine, true);
                    engine.opusEncoding = true;
                }

                rtplen = encoderBuffer.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == engine.opusWbPayload && engine.opusWbEnabled > 0 && channelCount2 > 0) { //opuswide
                step = 7236;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopen(17);
                    return true;
                }

                if (opusCodec2 == null) {
                    step = 72370;
                    log(5, "EVENT, (audiorecorder) create opus wb");
                    opusCodec2 = new Opuswrap();
                    step = 72371;
                    opusCodec2.init(-1011, engine, true);
                    engine.opusEncoding = true;
                }

                step = 72372;
                rtplen = opusCodec2.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == engine.opusFbPayload && engine.opusFbEnabled > 0 && channelCount2 > 0) { //opus 48000
                step = 7238;
                // Any rate below 47000 Hz is reopened at 48000.
                if (sampleRate < 47000.0F) {
                    sampleRate = 48000.0F;
                    reopen(18);
                    return true;
                }

                if (decoderBuffer == null) {
                    step = 7239;
                    log(5, "EVENT, (audiorecorder) create opus");
                    decoderBuffer = new Opuswrap();
                    log(5, "EVENT, (audiorecorder) init opus");
                    decoderBuffer.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus done");
                    engine.opusEncoding = true;
                }

                rtplen = decoderBuffer.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == engine.opusSwbPayload && engine.opusSwbEnabled > 0 && channelCount2 > 0) { //opus 24000
                step = 7240;
                if (sampleRate < 23000.0F || sampleRate > 25000.0F) {
                    sampleRate = 24000.0F;
                    reopen(19);
                    return true;
                }

                if (opusCodec4 == null) {
                    step = 7241;
                    opusCodec4 = new Opuswrap();
                    opusCodec4.init(-1012, engine, true);
                    engine.opusEncoding = true;
                }

                step = 7242;
                rtplen = opusCodec4.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == 110 && engine.opusNbEnabled > 0) { //opus 8000
                step = 7243;
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(20);
                    return true;
                }

                if (encoderBuffer == null) {
                    step = 7244;
                    encoderBuffer = new Opuswrap();
                    encoderBuffer.init(-109, engine, true);
                    engine.opusEncoding = true;
                }

                step = 7245;
                rtplen = encoderBuffer.encode(samples, datalen, scratchBuffer);
            } else if (pt == 111 && engine.opusWbEnabled > 0 && channelCount2 > 0) { //opuswide
                step = 7246;
                if (sampleRate < 15000.0F || sampleRate > 17000.0F) {
                    sampleRate = 16000.0F;
                    reopen(21);
                    return true;
                }

                if (opusCodec2 == null) {
                    step = 7247;
                    opusCodec2 = new Opuswrap();
                    opusCodec2.init(-1011, engine, true);
                    engine.opusEncoding = true;
                }

                rtplen = opusCodec2.encode(samples, datalen, scratchBuffer);
            } else if (pt == 112 && engine.opusFbEnabled > 0 && channelCount2 > 0) { //opus 48000
                step = 7248;
                if (sampleRate < 47000.0F) {
                    sampleRate = 48000.0F;
                    reopen(22);
                    return true;
                }

                if (decoderBuffer == null) {
                    step = 7249;
                    log(5, "EVENT, (audiorecorder) create opus2");
                    decoderBuffer = new Opuswrap();
                    log(5, "EVENT, (audiorecorder) init opus2");
                    decoderBuffer.init(-1013, engine, true);
                    log(5, "EVENT, (audiorecorder) init opus2 done");
                    engine.opusEncoding = true;
                }

                step = 7250;
                rtplen = decoderBuffer.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == 113 && engine.opusSwbEnabled > 0 && channelCount2 > 0) { //opus 24000
                step = 7251;
                if (sampleRate < 23000.0F || sampleRate > 25000.0F) {
                    sampleRate = 24000.0F;
                    reopen(23);
                    return true;
                }

                if (opusCodec4 == null) {
                    step = 7252;
                    opusCodec4 = new Opuswrap();
                    opusCodec4.init(-1012, engine, true);
                    engine.opusEncoding = true;
                }

                step = 7253;
                rtplen = opusCodec4.encode(samples, datalen, scratchBuffer);
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else {
                // Unknown payload types, and wideband ones while channelCount2 is 0 or below, are
                // sent μ-law encoded.
                step = 7254;
                rtplen = datalen / 2;
                PcmUtil.encodeUlaw(samples, rtplen, scratchBuffer);
            }

            step = 7255;
            debugStep = 50;

            // Only frames of at least channelMode bytes are sent; with channelMode 3, an Opus
            // result of 2 bytes is dropped.
            if (rtplen >= channelMode && (active2 || retryCount > 0)) {
                if (firstPacket) {
                    firstPacket = false;
                    log(3, "EVENT,recorder payload is " + SipEngine.intToStr(payloadType) + " "
                            + engine.modeToString(engine.codecForPayload(payloadType, false), 0));
                }

                step = 6621;
                if (stopRequested) {
                    return false;
                }
                // A stop between encoding and sending discards the frame.
                return sendExtern(rtplen, scratchBuffer);
            }

            debugStep = 51;
            return true;
        } catch (Throwable e) {
            return handleRunError("ARecord_Encode (" + SipEngine.intToStr(step) + ")", e);
        }
    }

    /**
     * True while openRecorder or reopen rebuilds the line, so changePayload leaves the framing
     * alone meanwhile.
     */
    public boolean needsRestart = false;

    /**
     * Opens the capture line for ep with codec framing derived from payloadType, trying a
     * different fallback on each try count. Try 1 swaps the two default source types, 2 forces MIC
     * with a larger buffer, 3 uses DEFAULT after toggling the audio mode, 4 uses VOICE_UPLINK with
     * half the buffer, 5 runs the longest recovery cascade and 6 uses DEFAULT. audiotrick keeps
     * the current sampleRate instead of asking the engine; device is only logged. The method is
     * synchronized, so two opens never interleave. It returns true when a line is open or a
     * virtual recorder is used.
     */
    public final synchronized boolean openRecorder(MediaStream ep, int trycount, boolean audiotrick, int device) {

        try {
            stage = 1;
            reopenPending = false;
            engine.recordPaused = false;

            needsRestart = true;

            if (ep != null)
                if (endpoint != ep) {
                    log(5, "EVENT,set audio recording2 as ep " + ep.endpointName);
                    endpoint = ep;
                    // A changed stream brings its payload type in through changePayload.
                    logEvent(endpoint.getPayloadType(), 2);
                }

            if ((endpoint != null && endpoint.state >= 15) || engine.terminating) {
                log(5, "EVENT,ep terminated while opening");
                return false;
            }

            log(3, "EVENT,open audio recorder try " + SipEngine.intToStr(trycount) + " from " + SipEngine.intToStr(device) + " (" + engine.describeObject(AudioRecorderThread.this) + ")");
            engine.recorderErrorText = "";
            float f = -2;

            if (stopRequested) {
                // Opening clears an earlier stop request so the run loop can continue.
                stopRequested = false;
                log(5, "WARNING,recorder was already terminated before");
            }

            if (!audiotrick) {
                // The engine chooses the rate for the payload unless this is a reopen; a negative
                // answer keeps the current rate.
                f = engine.recordSampleRate(payloadType, audiotrick);
            }

            silenceCount = 0;

            if (f < 0)
                f = sampleRate;

            // On an active line with engine.audioState 3 or more, the device is opened again only
            // when engine.reopenLevel is 2 or more and the rate moved by at least 2 Hz.
            if ((engine.audioState == 3 || engine.audioState > 3) && active2) {

                if (engine.reopenLevel >= 2 && ((f - lastSampleRate) <= -2 || (f - lastSampleRate) >= 2)) {

                    log(3, "EVENT,reopen audio recorder with different samplerate. old: " + SipEngine.floatStr(lastSampleRate) + " new: " + SipEngine.floatStr(f));
                } else {
                    log(3, "EVENT,open audio recorder already opened");
                    return true;
                }
            } else
                log(4, "EVENT,open new audio instance " + SipEngine.intToStr(engine.audioState));

            if (f > 0)
                sampleRate = f;

            if (trycount > 1)
                engine.recorderRetried = true;

            elapsedMs = SipEngine.getTickCount();

            errorCount2 = 0;

            errorCode = engine.codecForPayload(payloadType, true);
            // With narrowband forced, codes -104 and -105 are treated as -101 and the wideband
            // Opus codes as -109.
            if (channelCount2 <= 0) {
                if (errorCode == -104 || errorCode == -105)
                    errorCode = -101;
                else if (errorCode == -1011 || errorCode == -1013 || errorCode == -1012)
                    errorCode = -109;
            }

            bufferPos = 0;
            buffer2 = null;

            startTime = 0;

            // Frame sizing from the last recording is reused when it was a multiple of 160 bytes
            // for the same codec; 640 bytes with a 320-byte codec frame gives 2 frames.
            if (engine.lastRecCount > 0 && engine.lastRecFrameBytes > 0 && engine.codecForPayload(engine.lastRecPayload, false) == errorCode && engine.lastRecFrameBytes % 160 == 0) {
                log(5, "EVENT,audio recorder set frame size after last rec " + SipEngine.intToStr(engine.lastRecFrameBytes) + " " + SipEngine.intToStr(engine.lastRecPayload));
                frameMultiplier = 0;
                frameSize = engine.pcmFrameSize(errorCode);
                if (engine.lastRecFrameBytes % frameSize == 0) frameMultiplier = engine.lastRecFrameBytes / frameSize;
                if (frameMultiplier < 1 || frameMultiplier > 6) frameMultiplier = engine.framesPerPacket(errorCode);
            } else {
                frameSize = engine.pcmFrameSize(errorCode);
                frameMultiplier = engine.framesPerPacket(errorCode);
            }

            // mode depends on the codec
            int mode;
            if (errorCode != -109) {
                if (errorCode == -102 || errorCode == -101)
                    mode = 20;
                else {
                    switch (errorCode) {
                        case -1013:
                        case -1012:
                        case -1011:
                        case -1010:
                            mode = 3;
                            break;
                        default:
                            mode = 1;
                            break;
                    }
                }
            } else
                mode = 3;
            channelMode = mode;
            epExtraCount = engine.minFrames(errorCode);
            frameMs = frameMultiplier * engine.frameMillis(errorCode);
            bitrateBits = frameMultiplier * 8 * engine.frameMillis(errorCode);

            muted = true;

            // An engine.packetMillis of 10 or more overrides the timing for codec codes above
            // -109: 40 with 20 ms frames gives bitrateBits 320 and multiplier 2.
            if (engine.packetMillis >= 10 && errorCode > -109) {

                bitrateBits = engine.packetMillis * 8;
                frameMultiplier = engine.packetMillis / engine.frameMillis(errorCode);
                if (frameMultiplier < 1 || frameMultiplier > 6) {
                    frameMultiplier = engine.framesPerPacket(errorCode);
                    if (frameMultiplier < 1 || frameMultiplier > 6)
                        frameMultiplier = 2;
                }
            }

            bufferOffset = 0;

            // The first packet after opening carries the marker bit.
            generation = 1;
            lastOpenTime = SipEngine.getTickCount();
            elapsed = 0;
            stage = 2;

            stage = 3;
            if (engine.recordDevice == null)
                engine.recordDevice = "";
            String info = "";
            if (endpoint != null) {
                stage = 384417;
                info = new StringBuilder().append(" payload: ").append(SipEngine.intToStr(endpoint.getPayloadType())).append(" codec:  ").append(engine.modeToString(engine.codecForPayload(endpoint.getPayloadType(), false), 0)).append(" starting with rtp cseq ").append(SipEngine.intToStr(endpoint.rtpSeq)).toString();
            }
            stage = 384418;

            if (engine.recordDevice.length() > 0)
                deviceName2 = engine.recordDevice;


            log(3, "EVENT,open audio recorder instance: " + SipEngine.intToStr(engine.instanceId) + " device: " + engine.recordDevice + " samplerate: " + SipEngine.floatStr(sampleRate) +
                    " timing: " + SipEngine.longStr((long) (bitrateBits / 8)) + " (" + engine.frameMillis(errorCode) + ") frames: " + SipEngine.intToStr(frameMultiplier) + " ival: " + SipEngine.intToStr(frameMs) +
                    " (" + SipEngine.intToStr(engine.framesPerPacket(errorCode)) + ") pcmbuff: " + SipEngine.intToStr(frameMultiplier * frameSize) + " (" + SipEngine.intToStr(frameSize) + ") min: " + SipEngine.intToStr(epExtraCount) + " " + info);

            // Any earlier line is closed first; from try 2 on, closeLine is also asked to close
            // the device.
            if (trycount > 1)
                closeLine(true);
            else
                closeLine(false);


            AudioManager audio = null;

            boolean ok = false;

            stage = 501;
            log(5, "EVENT,audiorec open 100...");

            lastSampleRate = sampleRate;

            audio = (AudioManager) engine.getService("audio");

            int st = 0;

            // Headset detection runs once per engine, guarded by headsetChecked. A wired headset
            // sets the play headset mode to 0, otherwise 2.
            if (!engine.headsetChecked && engine.playHeadsetMode == 1) {
                stage = 502;

                log(6, "EVENT, check devisheadset");
                if (engine.recordDevice == null)
                    engine.recordDevice = "";
                if (SipEngine.sdkInt >= 5 && audio != null && audio.isWiredHeadsetOn()) {
                    log(5, "EVENT,audiotrick headset is on on rec");
                    st = 1;
                }

                if (st == 2) {
                    log(6, "EVENT, check firstheadset");
                    st = engine.firstHeadsetState();
                }


                if (st == 1)
                    engine.playHeadsetMode = 0;
                else
                    engine.playHeadsetMode = 2;
            }

            if (!engine.headsetChecked && engine.recHeadsetMode == 1) {
                stage = 503;

                if (engine.headsetForced) {
                    engine.recHeadsetMode = 0;
                    engine.volumeMode = 0;
                } else {
                    stage = 504;
                    st = 0;

                    log(6, "EVENT, check devisheadset2");
                    if (engine.recordDevice == null)
                        engine.recordDevice = "";
                    if (SipEngine.sdkInt >= 5 && audio != null && audio.isWiredHeadsetOn()) {
                        log(5, "EVENT,audiotrick headset is on on rec");
                        st = 1;
                    }

                    if (st == 2) {
                        log(6, "EVENT, check firstheadset2");
                        st = engine.firstHeadsetState();
                    }


                    if (st == 1)
                        engine.recHeadsetMode = 0;
                    else
                        engine.recHeadsetMode = 2;

                    // volumeModeSetting 1 measures the level once: below 4000 gives volume mode 1,
                    // otherwise 2.
                    if (engine.volumeModeSetting == 0)
                        engine.volumeMode = 0;
                    else if (engine.volumeModeSetting == 1) {
                        if (engine.recHeadsetMode != 0 || engine.volumeMode == 2) {
                            if (engine.volumeMode < 1) {
                                int vol = engine.measureLevel();
                                if (vol < 4000)
                                    engine.volumeMode = 1;
                                else
                                    engine.volumeMode = 2;
                            }
                        } else
                            engine.volumeMode = 0;
                    }
                }
            }

            engine.headsetChecked = true;

            stage = 505;

            // Volume mode 3 is resolved the same way on every open, or to 0 without a headset.
            if (engine.volumeMode == 3) {
                if (engine.recHeadsetMode < 1)
                    engine.volumeMode = 0;
                else {
                    int vol = engine.measureLevel();
                    if (vol < 4000)
                        engine.volumeMode = 1;
                    else
                        engine.volumeMode = 2;
                }
            }

            // Route mode 3 is resolved from the headset and volume modes.
            if (engine.routeMode == 3) {
                if (engine.recHeadsetMode < 1 && engine.volumeMode < 1)
                    engine.routeMode = 0;
                else {
                    if (engine.volumeMode == 1 || engine.recHeadsetMode == 1)
                        engine.routeMode = 1;
                    else if (engine.volumeMode == 2)
                        engine.routeMode = 2;
                    else
                        engine.routeMode = 0;
                }
            }

            // Only this branch opens a real device; otherwise a virtual recorder is marked open.
            if (engine.usesRecorderDevice(endpoint)) {
                stage = 507;

                try {
                    if (SipEngine.sdkInt >= 5 && audio != null) {
                        stage = 508;

                        // Platform audio parameters for noise suppression, gain and echo
                        // cancellation are sent as key=value strings, and any failure is ignored.
                        if (engine.noiseSuppression > 0) {
                            audio.setParameters("noise_suppression=on");
                        }

                        if (engine.autoGain > 0) {
                            audio.setParameters("auto_gain=on");
                            audio.setParameters("agc=on");
                        }

                        if (engine.echoCancel > 0) {
                            audio.setParameters("echo_cancellation=on");
                            audio.setParameters("echo_cancel=on");
                            audio.setParameters("aec=on");
                        }
                    }
                } catch (Throwable exx) {
                }

                // The older mono constant is used below SDK 5 and from try 4 on.
                int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                if (SipEngine.sdkInt >= 5 && trycount < 4) {
                    recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                }

                int minBufferSize = 0;

                stage = 509;

                minBufferSize = AudioRecord.getMinBufferSize((int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT);

                stage = 510;

                // An error result (below 1) or one over 32000 is replaced by 320 bytes.
                if (minBufferSize < 1) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.intToStr(minBufferSize));
                    minBufferSize = 160 * 2;
                } else if (minBufferSize > 32000) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.intToStr(minBufferSize));
                    minBufferSize = 160 * 2;
                } else
                    log(5, "EVENT,audiorecorder min buffsize ret " + SipEngine.intToStr(minBufferSize));

                // Device buffer size: one packet times engine.bufferFrames, or twice the minimum
                // if that is smaller, then varied by try. With a 320-byte packet, bufferFrames 4
                // and a minimum of 640, it is 1280; try 2 gives 2560, try 3 2560, try 4 640 and
                // try 5 1280. It never drops below the minimum.
                int bufferSize = frameMultiplier * frameSize;
                bufferSize *= engine.bufferFrames;
                if (bufferSize < minBufferSize)
                    bufferSize = minBufferSize * 2;

                if (trycount == 2)
                    bufferSize = minBufferSize * 4;
                else if (trycount == 3)
                    bufferSize = bufferSize * 2;
                else if (trycount == 4)
                    bufferSize = bufferSize / 2;
                else if (trycount == 5)
                    bufferSize = minBufferSize * 2;


                stage = 511;

                if (bufferSize < minBufferSize)
                    bufferSize = minBufferSize;

                try {
                    // The microphone is unmuted at platform level before opening.
                    audio.setMicrophoneMute(false);
                } catch (Throwable e) {
                    engine.logException(2, "audiorecorder.setMicrophoneMuteOff", e);
                }

                try {
                    stage = 512;
                    int recType = engine.recordType;

                    int audioSourceId;

                    // Try 1 swaps source types 0 and 1, so the other default is tried.
                    if (trycount == 1) {
                        log(5, "EVENT,audiotrickrec trycount");
                        if (recType == 0)
                            recType = 1;
                        else if (recType == 1)
                            recType = 0;
                    }

                    stage = 513;

                    // recType 1 uses the engine's own default source, and 6 needs SDK 11 for
                    // VOICE_COMMUNICATION, otherwise DEFAULT. Unknown values give MIC without a
                    // source name.
                    switch (recType) {
                        case 0:
                            this.audioSourceName = "DEFAULT";
                            audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                            break;
                        case 1:
                            audioSourceId = SipEngine.defaultAudioSource();
                            this.audioSourceName = SipEngine.defaultAudioSourceName();
                            break;
                        case 2:
                            this.audioSourceName = "MIC";
                            audioSourceId = MediaRecorder.AudioSource.MIC;
                            break;
                        case 3:
                            this.audioSourceName = "VOICE_CALL";
                            audioSourceId = MediaRecorder.AudioSource.VOICE_CALL;
                            break;
                        case 4:
                            this.audioSourceName = "VOICE_DOWNLINK";
                            audioSourceId = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                            break;
                        case 5:
                            this.audioSourceName = "VOICE_UPLINK";
                            audioSourceId = MediaRecorder.AudioSource.VOICE_UPLINK;
                            break;
                        case 6:
                            if (SipEngine.sdkInt >= 11) {
                                this.audioSourceName = "VOICE_COMMUNICATION";
                                audioSourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            } else {
                                this.audioSourceName = "DEFAULT";
                                audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                            }
                            break;
                        default:
                            audioSourceId = MediaRecorder.AudioSource.MIC;
                            break;
                    }

                    if (engine.isSamsung() && trycount != 5) {
                        stage = 514;
                        log(5, "EVENT,recorder samsung trick");
                        engine.setAudioMode(audio, 2, 51);
                        engine.setAudioMode(audio, 0, 52);
                    }

                    stage = 515;


                    // Tries 2, 3, 4 and 6 override the source chosen above.
                    if (trycount == 2) {
                        this.audioSourceName = "MIC";
                        audioSourceId = MediaRecorder.AudioSource.MIC;
                    } else if (trycount == 3) {
                        this.audioSourceName = "DEFAULT";
                        engine.setAudioMode(audio, 2, 53);
                        engine.setAudioMode(audio, 0, 54);
                        audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                    } else if (trycount == 4) {
                        this.audioSourceName = "VOICE_UPLINK";
                        if (SipEngine.sdkInt >= 11) {
                            engine.setAudioMode(audio, 3, 55);
                        }
                        audioSourceId = MediaRecorder.AudioSource.VOICE_UPLINK;
                    } else if (trycount == 6) {
                        this.audioSourceName = "DEFAULT";
                        audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                    }

                    stage = 516;

                    log(5, "EVENT,audiorecorder opening with mode " + SipEngine.intToStr(recType) + " " + SipEngine.intToStr(audio.getMode()) + " buffer " + SipEngine.intToStr(minBufferSize) + " " + SipEngine.intToStr(bufferSize) +
                            " sample: " + SipEngine.intToStr((int) sampleRate) + " source: " + SipEngine.intToStr(audioSourceId) + " " + this.audioSourceName + "/" + SipEngine.modeName(audio.getMode()) + " channel: " + SipEngine.intToStr(1));

                    stage = 520;
                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    stage = 521;

                    st = audioRecord.getState();

                    stage = 522;

                    // The state is polled up to 20 more times, 1 ms apart, before the open counts
                    // as failed.
                    if (st != AudioRecord.STATE_INITIALIZED) {
                        for (int i = 0; i < 20; i++) {
                            SipEngine.sleepMs(1);
                            st = audioRecord.getState();
                            if (st == AudioRecord.STATE_INITIALIZED)
                                break;
                        }
                    }

                    if (st != AudioRecord.STATE_INITIALIZED) {

                        log(4, "WARNING,recorder state is " + SipEngine.intToStr(st) + " (vs " + SipEngine.intToStr(AudioRecord.STATE_INITIALIZED) + ")");

                        stage = 523;
                        ok = false;

                        // Recovery runs only on tries 2 and 5, and first tries the other of MIC
                        // and VOICE_COMMUNICATION. On try 5 the rate then drops to 8000 Hz, and
                        // DEFAULT, MIC, VOICE_COMMUNICATION, CAMCORDER and VOICE_CALL are tried
                        // with the computed buffer. Then DEFAULT, MIC, VOICE_COMMUNICATION,
                        // CAMCORDER and VOICE_CALL are tried again with the minimum buffer. Each
                        // failed instance is released before the next one is built.
                        if (trycount == 2 || trycount == 5) {
                            if (SipEngine.sdkInt >= 5)
                                recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                            else
                                recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                            // A recovery attempt marks the recorder failed with code 451 even if
                            // it then succeeds, unless a code was already set.
                            engine.recorderFailed = true;
                            if (engine.recorderFailCode < 1)
                                engine.recorderFailCode = 451;

                            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                stage = 524;
                                try {
                                    audioRecord.release();
                                } catch (Throwable exc) {
                                }

                                if (audioSourceId != MediaRecorder.AudioSource.MIC)
                                    audioSourceId = MediaRecorder.AudioSource.MIC;
                                else
                                    audioSourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                                audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                            }

                            if (trycount == 5) {
                                sampleRate = 8000;
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 525;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 526;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.MIC;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 527;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 528;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.CAMCORDER;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 529;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.VOICE_CALL;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 530;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.DEFAULT;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 531;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.MIC;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 532;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 533;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.CAMCORDER;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }
                                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                                    stage = 534;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }

                                    audioSourceId = MediaRecorder.AudioSource.VOICE_CALL;
                                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                }
                            }

                            // stage shows which step brought the line up.
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                log(4, "EVENT,recorder state recovered with " + SipEngine.intToStr(stage));
                                stage = 535;
                                ok = true;
                            }
                        }
                    } else {
                        ok = true;
                    }

                    stage = 540;

                    if (audioRecord != null && ok) {
                        stage = 541;
                        // Starting can fail on its own even after construction succeeded. A line
                        // that is not recording gets a second cascade at 8000 Hz: the other of MIC
                        // and VOICE_COMMUNICATION, then DEFAULT, then MIC with the minimum buffer.
                        audioRecord.startRecording();
                        stage = 542;
                        st = audioRecord.getRecordingState();
                        stage = 543;
                        if (st != AudioRecord.RECORDSTATE_RECORDING) {
                            stage = 544;
                            log(4, "WARNING,recorder start state is " + SipEngine.intToStr(st));

                            try {
                                audioRecord.release();
                            } catch (Throwable exc) {
                            }

                            // Code 452 marks a failed start, unless a code was already set.
                            engine.recorderFailed = true;
                            if (engine.recorderFailCode < 1)
                                engine.recorderFailCode = 452;

                            sampleRate = 8000;

                            if (SipEngine.sdkInt >= 5)
                                recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                            else
                                recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                            if (audioSourceId != MediaRecorder.AudioSource.MIC)
                                audioSourceId = MediaRecorder.AudioSource.MIC;
                            else
                                audioSourceId = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                            audioRecord.startRecording();

                            st = audioRecord.getRecordingState();
                            if (st != AudioRecord.RECORDSTATE_RECORDING) {
                                stage = 545;
                                try {
                                    audioRecord.release();
                                } catch (Throwable exc) {
                                }
                                sampleRate = 8000;
                                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                audioRecord.startRecording();
                                st = audioRecord.getRecordingState();
                                if (st != AudioRecord.RECORDSTATE_RECORDING) {
                                    stage = 546;
                                    try {
                                        audioRecord.release();
                                    } catch (Throwable exc) {
                                    }
                                    sampleRate = 8000;
                                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                                    audioRecord.startRecording();
                                    st = audioRecord.getRecordingState();
                                }
                            }
                            if (st != AudioRecord.RECORDSTATE_RECORDING)
                                ok = false;
                            else {
                                log(4, "EVENT,recorder start state recovered with " + SipEngine.intToStr(stage));
                                ok = true;
                            }
                        }
                    }

                    stage = 550;
                } catch (Throwable e) {
                    // An exception also clears enabled.
                    ok = false;
                    engine.logException(2, "audiorecorder.OpendefaultX (" + SipEngine.intToStr(stage) + ")", e);
                    if (enabled)
                        enabled = false;
                }

                // A failed wideband open gives up wideband for this recorder and the engine (-21)
                // and returns false, leaving sampleRate at 8000 for the next attempt.
                if (!ok && sampleRate > 9000) {
                    if (endpoint == null || endpoint.state < 15) {
                        log(2, "ERROR,cannot open audio recorder device with high sample rate");

                        sampleRate = 8000;
                        channelCount2 = -21;
                        engine.recorderStatus = -21;
                    }
                    if (trycount > 1)
                        closeLine(true);
                    else
                        closeLine(false);
                    return false;
                }

                if (!ok) {
                    engine.recorderFailed = true;
                    if (engine.recorderFailCode < 1)
                        engine.recorderFailCode = 55;
                    log(2, "ERROR,cannot open audio recorder device");
                    if (trycount > 1)
                        closeLine(true);
                    else
                        closeLine(false);
                    // After a failed try 3 the profile is told of error 214, and the thread waits
                    // 150 ms.
                    if (trycount == 3) {
                        jitterBuffer.notifyError(214);
                        SipEngine.sleepMs(150);
                    }
                    return false;
                }

                // From SDK 16, platform effects are attached when the option is above 1, or above
                // 0 unless engine.effectsMode is 1. Each failure is logged and ignored. A created
                // echo canceller sets engine.echoCancel to 3.
                if (ok && SipEngine.sdkInt >= 16 && (engine.echoCancel > 1 || (engine.echoCancel > 0 && engine.effectsMode != 1)) && SipEngine.sdkInt >= 16) {
                    try {
                        if (AcousticEchoCanceler.isAvailable()) {
                            log(5, "EVENT,audiorec set hardware aec");
                            AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if (canceler != null) {
                                hwEchoCanceler = canceler;
                                engine.echoCancel = 3;
                                canceler.setEnabled(true);
                            }
                        }
                    } catch (Throwable e) {
                        engine.logException(2, "audiorecorder.sethardwareaec", e);
                    }
                }

                if (ok && SipEngine.sdkInt >= 16 && (engine.noiseSuppression > 1 || (engine.noiseSuppression > 0 && engine.effectsMode != 1)) && SipEngine.sdkInt >= 16) {
                    try {
                        if (NoiseSuppressor.isAvailable()) {
                            log(5, "EVENT,audiorec set hardware denoise");
                            NoiseSuppressor suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                            if (suppressor != null) {
                                hwNoiseSuppressor = suppressor;
                                suppressor.setEnabled(true);
                            }
                        }
                    } catch (Throwable e) {
                        engine.logException(2, "audiorecorder.sethardwarenoisesupress", e);
                    }
                }

                if (ok && SipEngine.sdkInt >= 16 && (engine.autoGain > 1 || (engine.autoGain > 0 && engine.effectsMode != 1)) && SipEngine.sdkInt >= 16) {
                    try {
                        if (AutomaticGainControl.isAvailable()) {
                            log(5, "EVENT,audiorec set hardware agc");
                            AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                            if (agc != null) {
                                hwGainControl = agc;
                                agc.setEnabled(true);
                            }
                        }
                    } catch (Throwable e) {
                        engine.logException(2, "audiorecorder.sethardwareagc", e);
                    }
                }

                active2 = true;
                stage = 9;
                log(3, "EVENT,audiorecorder opened successfully");
                return true;
            } else {
                // Without a physical device, bytesRead2 takes engine.virtualRecorderValue and the
                // line counts as open.
                log(3, "EVENT, not using audio physical recorder device");
                stage = 506;
                bytesRead2 = engine.virtualRecorderValue;
                active2 = true;
                return true;
            }
        } catch (Throwable e) {
            engine.logException(1, "audiorecorder.Open (" + stage + ")", e);
        }
        stage = 56149;

        if (trycount > 1)
            closeLine(true);
        else
            closeLine(false);

        return false;
    }


    public int recordStatus = 0;
    /**
     * Reason code of the last reopen from recordStep: -24 for the wideband fallback, -25 after
     * repeated empty reads.
     */
    public int reopenReason = 1;
    /**
     * Tick of the last silent-frame decision in the no-device modes, compared with
     * engine.frameTimeout.
     */
    public long lastFrameTime = 0L;
    public int readCallCount = 0;
    public long recordedPackets = 0L;
    public long firstRecordTime = 0L;
    public long intervalPackets = 0L;
    public long intervalStartTime = 0L;
    /**
     * While less than 4000 ms have passed since it, recordStep only yields.
     */
    public long pauseTime = 0L;
    /**
     * Allows the empty-read reopen only once per instance.
     */
    public boolean zeroReopenDone = false;
    public boolean reopenFailed = false;
    public int pendingSource = 0;
    /**
     * While less than 60000 ms have passed since it, and the difference is not negative,
     * recordStep sleeps 1 ms per call instead of reading.
     */
    public long holdTime = 0L;
    /**
     * 0 waits for the device; 1 and 2 send paced silence while no device is open; above 2 always
     * send silence instead of reading.
     */
    public int sendRtpIfOpenFail = 0;
    /**
     * Tick of the last non-empty read, used by the wideband fallback.
     */
    public long lastReadTime = 0L;
    /**
     * Consecutive empty reads; it drives logging, backoff and reopening.
     */
    public int zeroReadCount = 0;
    public int zeroReadLogCount = 0;
    /**
     * Set to 3 the first time a full frame arrives during an active call, after rec2 is reported
     * to the engine.
     */
    public int recIssueLevel = 0;
    /**
     * Bytes already gathered in buffer for the frame in progress.
     */
    public int readOffset = 0;
    /**
     * Base tick and count of the silent-frame budget in recordStep.
     */
    public long recordStartTime = 0L;
    public long framesCounted = 0L;
    /**
     * Count and total of read durations, printed in slow-read warnings.
     */
    public long readStatCount = 0L;
    public long readStatSum = 0L;
    public long readStartTime = 0L;
    /**
     * Tick at which the last frame left recordStep; the waits before silent frames aim at frameMs
     * after it.
     */
    public long lastSendTime = 0L;
    public long readDuration = 0L;
    public int lastReadSize = 0;
    /**
     * Start tick and frame count of steady pacing for silent frames; both reset when a playback
     * starts.
     */
    public long pacingStartTime = 0L;
    public long pacingFrames = 0L;
    public AudioQueue instance;

    // Reads one audio frame (or sends silence / waits) and passes it on; returns false to stop the thread
    /** Counts the frames read; every 10 s logs how many came against how many frameMs expects. */
    public final void checkFrameInterval() {
        recordedPackets++;
        intervalPackets++;
        // Math.max keeps a frameMs of 0 from dividing by zero; 10000 ms at 20 ms expects 500.
        long elapsed = SipEngine.getTickCount() - intervalStartTime;
        if (elapsed >= 10000L) {
            log(5, "EVENT, audio rec frames in " + SipEngine.longStr(elapsed) + " ms: " + SipEngine.longStr(intervalPackets) + ", expected: " + SipEngine.longStr(elapsed / Math.max(frameMs, 1)));
            intervalPackets = 0L;
            intervalStartTime = SipEngine.getTickCount();
        }
    }

    /** The call ended (or the engine terminates) while the recorder opened: its recording stops. */
    public final void handleClosedEp(MediaStream ep) {
        log(5, "EVENT,ep closed while opening the recorder");
        terminate(ep);
    }

    /**
     * Called by reopen after a successful open.
     */
    public final void onRecorderReopened() {
        engine.recorderOpened = true;
        log(4, "EVENT,audio recorder reopened with samplerate " + SipEngine.floatStr(sampleRate));
    }

    /**
     * One pass of the capture loop. It idles while nothing needs sending and carries out an open
     * requested by openRecorderWithDevice. It starts queued playbacks, then reads up to one frame
     * from the device or makes a silent one, and hands a complete frame to preprocessExtern. It
     * returns true to keep looping and false to stop. Partial reads, waits and empty reads all
     * return true without passing anything on.
     */
    public final boolean recordStep() {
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
            // In voice stream modes 0 and 1 the thread sleeps 100 ms per pass, unless a playback
            // to the remote side is queued or unfinished for this stream; an endpoint id below 1
            // matches any stream.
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
                        playbackPending = eng1.playbackPosition + bytesRead < length && length > 0;
                    }
                    if (!playbackPending) {
                        MediaStream ep = endpoint;
                        if (ep != null && ep.playbackData != null && ep.playbackState > 1) {
                            int length = ep.playbackLength;
                            playbackPending = ep.playbackPosition + bytesRead < length && length > 0 && ep.state < 15;
                        }
                    }
                }
                if (!playbackPending) {
                    stage = 3;
                    if (engine.traceLevel >= 9) {
                        logState(5, "EVENT, record audio packet ret 0");
                    }
                    SipEngine.sleepMs(100L);
                    return true;
                }
            }
            if (holdTime != 0L && SipEngine.getTickCount() - holdTime < 60000L && SipEngine.getTickCount() - holdTime >= 0L) {
                step = 100003;
                stage = 4201;
                SipEngine.sleepMs(1L);
                return true;
            }
            // Carries out an open that openRecorderWithDevice requested from another thread; state
            // 3 or 4 is what that thread waits for.
            if (openState == 1) {
                step = 100004;
                stage = 4;
                openState = 2;
                MediaStream pending = pendingEndpoint;
                if (openRecorder(pending, audioSource, false, minParam)) {
                    reopenFailed = false;
                    openState = 3;
                } else {
                    reopenFailed = true;
                    openState = 4;
                }
            }
            int sendMode = sendRtpIfOpenFail;
            boolean isOpened = opened;
            // Modes up to 2 with a device open skip the frame when the engine disallows recording
            // for the stream and no playback runs. Mode 0 without a device waits for one.
            if (sendMode <= 2 && (isOpened || sendMode <= 0)) {
                if (isOpened) {
                    if (!engine.canRecord(endpoint) && sendRtpIfOpenFail < 1 && engine.playbackState < 1) {
                        MediaStream ep = endpoint;
                        if (ep == null || ep.playbackState < 1) {
                            if (logOnce) {
                                logOnce = false;
                                logState(5, "EVENT, audio recording skip at useaudiodevicerecord false "
                                        + SipEngine.longStr((long) sendRtpIfOpenFail));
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
                            logState(5, "EVENT, audio recording run wait for open. opened: " + SipEngine.boolToString(opened)
                                    + ", supressed: " + SipEngine.boolToString(false));
                        }
                    } else if (engine.traceLevel >= 9) {
                        logState(9, "EVENT, audio recording run wait for open x. opened: " + SipEngine.boolToString(opened)
                                + ", supressed: " + SipEngine.boolToString(false));
                    }
                    Thread.sleep(0L, 1);
                    return true;
                }
            } else {
                // Otherwise (mode above 2, or 1 or 2 without a device) silent frames are budgeted.
                // The budget counts as spent after 12 frames in mode 1, or once framesCounted
                // reaches the frames the elapsed time allows. A spent budget waits unless a
                // playback runs. In mode 1 one frame still goes out per engine.frameTimeout, up to
                // 500.
                step = 100005;
                long counted = framesCounted;
                if (counted >= 12L && sendMode <= 1 || counted >= (SipEngine.getTickCount() - recordStartTime) / frameMs) {
                    if (sendRtpIfOpenFail == 1 && framesCounted < 500L && engine.frameTimeout != 0L
                            && SipEngine.getTickCount() - lastFrameTime >= engine.frameTimeout) {
                        framesCounted += 1L;
                    } else {
                        if (engine.playbackState <= 0) {
                            MediaStream ep = endpoint;
                            if (ep == null || ep.playbackState <= 0) {
                                if (logOnce) {
                                    logOnce = false;
                                    logState(5, "EVENT, audio recording run wait for sendrtpifopenfail "
                                            + SipEngine.longStr((long) sendRtpIfOpenFail));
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
                lastFrameTime = SipEngine.getTickCount();
            }
            stage = 10;
            step = 100008;
            SipEngine eng2 = engine;
            int playState = eng2.playbackState;
            if (playState != 3) {
                MediaStream ep = endpoint;
                if (ep == null || ep.playbackState != 3) {
                    step = 100009;
                    // start a pending voice playback to the remote side (file, memory or endpoint memory)
                    boolean fileMatch = false;
                    // A file playback (state 1) is loaded under playbackLock and moves to state 3.
                    // A memory playback (state 2) just moves to 3 and rewinds, and the endpoint's
                    // own memory playback does the same.
                    if (playState == 1 && eng2.playbackData == null && eng2.playbackFile.length() > 0) {
                        int id = engine.playbackEndpointId;
                        fileMatch = id < 1 || (endpoint != null && endpoint.endpointId == id);
                    }
                    if (fileMatch) {
                        logState(5, "EVENT, voice playback to remote started from file X");
                        synchronized (engine.playbackLock) {
                            pacingStartTime = 0L;
                            pacingFrames = 0L;
                            SipEngine player = engine;
                            player.playbackState = 3;
                            player.playbackData = player.loadPlaybackFile(player.playbackFile);
                            SipEngine player2 = engine;
                            player2.playbackStartLength = player2.playbackLength;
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
                            logState(5, "EVENT, voice playback to remote started from mem " + SipEngine.intToStr(engine.playbackLength));
                            synchronized (engine.playbackLock) {
                                pacingStartTime = 0L;
                                pacingFrames = 0L;
                                SipEngine player = engine;
                                player.playbackState = 3;
                                player.playbackPosition = 0;
                            }
                        } else {
                            MediaStream ep2 = endpoint;
                            if (ep2 != null && ep2.playbackState == 2 && ep2.playbackData != null && ep2.state < 15) {
                                log(5, "EVENT, voice playback to remote started from ep mem " + SipEngine.intToStr(endpoint.playbackLength));
                                synchronized (engine.playbackLock) {
                                    pacingStartTime = 0L;
                                    pacingFrames = 0L;
                                    MediaStream ep3 = endpoint;
                                    ep3.playbackState = 3;
                                    ep3.playbackPosition = 0;
                                }
                            }
                        }
                    }
                    MediaStream ep2 = endpoint;
                    // While a playback streams to the remote side, the stream's play-side AEC is
                    // destroyed and its record AEC dropped.
                    if (ep2 != null && (engine.playbackState == 3 || ep2.playbackState == 3 && ep2.state < 15)) {
                        step = 100010;
                        if (endpoint.playAec != null) {
                            if (engine.logLevel >= 4) {
                                logState(4, "EVENT, destroying playside aec on stream on voice playback streaming");
                            }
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
                        MediaStream ep3 = endpoint;
                        if (ep3.recordAec != null) {
                            step = 100011;
                            ep3.recordAec = null;
                        }
                    }
                }
            }
            stage = 4206;
            step = 100012;
            // Without a device and in mode 0, there is nothing to read.
            if (!opened && sendRtpIfOpenFail < 1) {
                stage = 11;
                step = 100013;
                Thread.sleep(0L, 1);
                if (logOnce) {
                    logOnce = false;
                    logState(5, "EVENT, audio recording run wait for sendrtpifopenfailB " + SipEngine.longStr((long) sendRtpIfOpenFail));
                }
                return true;
            }
            if (pauseTime != 0L && SipEngine.getTickCount() - pauseTime < 4000L) {
                stage = 12;
                Thread.sleep(0L, 1);
                return true;
            }
            int sendMode2 = sendRtpIfOpenFail;
            // A silent frame replaces the read in mode above 2, in modes 1 and 2 without a device,
            // and whenever the engine disallows recording for this stream.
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
                    logState(5, "EVENT, audio recording run sendrtpifopenfail " + SipEngine.longStr((long) sendRtpIfOpenFail)
                            + " with ival: " + frameMs);
                }
                readCallCount++;
                boolean paced = false;
                // Steady pacing applies when recording is disallowed. The exception is silenceMode
                // below 3 with no playback loaded or running for the engine or the stream; then
                // only the simple wait is used.
                if (!engine.canRecord(endpoint)) {
                    SipEngine eng4 = engine;
                    paced = true;
                    if (eng4.silenceMode < 3 && eng4.playbackData == null && eng4.playbackState <= 0) {
                        MediaStream ep = endpoint;
                        if (ep == null || ep.playbackState <= 0 && ep.playbackData == null) {
                            paced = false;
                        }
                    }
                }
                if (paced) {
                    // keep the frame rate steady against the time the pacing started
                    pacingFrames += 1L;
                    // Pacing aims at pacingFrames × frameMs after its start: with frameMs 20,
                    // frame 10 and 185 ms elapsed, it sleeps 15 ms. A drift beyond ±1600 ms
                    // restarts it. A fresh start waits out the rest of one frame since
                    // lastSendTime, or a whole frame if the rest is over 1000 ms or already gone.
                    if (pacingStartTime == 0L) {
                        pacingStartTime = SipEngine.getTickCount();
                        pacingFrames = 1L;
                        long wait = frameMs - (SipEngine.getTickCount() - lastSendTime);
                        if (wait > 1000L) {
                            Thread.sleep(frameMs, 0);
                        } else if (wait > 0L) {
                            Thread.sleep(wait, 0);
                        } else {
                            Thread.sleep(frameMs, 0);
                        }
                    } else {
                        long elapsed = SipEngine.getTickCount() - pacingStartTime;
                        long ahead = pacingFrames * frameMs - elapsed;
                        if (ahead >= -1600L && ahead <= 1600L) {
                            if (ahead > 0L) {
                                Thread.sleep(ahead, 0);
                            } else {
                                Thread.sleep(0L, 1);
                            }
                        } else {
                            pacingStartTime = SipEngine.getTickCount();
                            pacingFrames = 1L;
                            long wait = frameMs - (SipEngine.getTickCount() - lastSendTime);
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
                    // Simple wait: the rest of one frame since lastSendTime, or a whole frame when
                    // the rest exceeds 1000 ms.
                    long wait = frameMs - (SipEngine.getTickCount() - lastSendTime);
                    if (wait > 1000L) {
                        Thread.sleep(frameMs, 0);
                    } else if (wait > 0L) {
                        Thread.sleep(wait, 0);
                    }
                }
            } else {
                stage = 14;
                step = 100014;
                readStartTime = SipEngine.getTickCount();
                stage = 15;
                // From SDK 23 the four-argument read is used with mode 0, which is
                // AudioRecord.READ_BLOCKING. Reads continue at readOffset, so partial frames add
                // up.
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
                    long duration = readDuration = SipEngine.getTickCount() - readStartTime;
                    // Reads after the first that take over 800 ms are logged as warnings.
                    if (readCallCount > 1 && duration > 800L) {
                        logState(3, "WARNING, audio read io send took " + SipEngine.longStr(readDuration) + " msec for "
                                + SipEngine.intToStr(bytesRead) + " bytes (" + SipEngine.longStr(readStatCount) + " "
                                + SipEngine.longStr(readStatSum) + " " + SipEngine.intToStr(readOffset) + " "
                                + SipEngine.intToStr(bufferSize) + ")");
                    }
                    readStatCount += 1L;
                    readStatSum += duration;
                }
                bufferLength = bytesRead;
                if (stopRequested) {
                    return false;
                }
                // The hold window is checked again after the read, since the read can block.
                if (holdTime != 0L && SipEngine.getTickCount() - holdTime < 60000L && SipEngine.getTickCount() - holdTime >= 0L) {
                    stage = 4202;
                    SipEngine.sleepMs(1L);
                    return true;
                }
                int reads = ++readCallCount;
                int level = engine.logLevel;
                if (level >= 5) {
                    // The first five reads, any change in read size and, at level 9, every read
                    // are logged.
                    if (reads < 6) {
                        int state = audioRecord.getState();
                        StringBuilder builder = new StringBuilder("EVENT, first audio read ")
                                .append(SipEngine.intToStr(bytesRead)).append(" for buffsize ").append(SipEngine.intToStr(bufferSize))
                                .append(", allocsize: ").append(SipEngine.intToStr(allocSize)).append(", offset: ")
                                .append(SipEngine.intToStr(readOffset)).append(", max: ").append(SipEngine.intToStr(bufferSize - readOffset))
                                .append(", state: ").append(SipEngine.intToStr(state)).append(", ep: ");
                        MediaStream ep = endpoint;
                        logState(5, builder.append(ep != null ? ep.endpointName : "").toString());
                    } else {
                        int lastSize = lastReadSize;
                        int count = bytesRead;
                        if (lastSize != count && count > 0 && lastSize > 0) {
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder("EVENT, audio read ")
                                    .append(SipEngine.intToStr(bytesRead)).append(" for buffsize ").append(SipEngine.intToStr(bufferSize))
                                    .append(", allocsize: ").append(SipEngine.intToStr(allocSize)).append(", offset: ")
                                    .append(SipEngine.intToStr(readOffset)).append(", max: ").append(SipEngine.intToStr(bufferSize - readOffset))
                                    .append(", state: ").append(SipEngine.intToStr(state)).append(", ep: ");
                            MediaStream ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.endpointName : "").toString());
                        } else if (level >= 9) {
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder("EVENT, audio read cont ")
                                    .append(SipEngine.intToStr(bytesRead)).append(" for buffsize ").append(SipEngine.intToStr(bufferSize))
                                    .append(", allocsize: ").append(SipEngine.intToStr(allocSize)).append(", offset: ")
                                    .append(SipEngine.intToStr(readOffset)).append(", max: ").append(SipEngine.intToStr(bufferSize - readOffset))
                                    .append(", state: ").append(SipEngine.intToStr(state)).append(", ep: ");
                            MediaStream ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.endpointName : "").toString());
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
            lastSendTime = SipEngine.getTickCount();
            step = 4;
            int count = bytesRead;
            // The read returned nothing, or there is nothing to send without a device in mode 0.
            if (count < 1 || !opened && sendRtpIfOpenFail <= 0) {
                stage = 18;
                if (logOnce) {
                    logOnce = false;
                    logState(5, "EVENT, audio recording run wait for count " + SipEngine.longStr((long) bytesRead));
                }
                if (engine.traceLevel >= 12 && bytesRead < 1) {
                    logState(12, "EVENT, fail read " + SipEngine.intToStr(bytesRead) + " " + SipEngine.intToStr(sendRtpIfOpenFail)
                            + " " + SipEngine.boolToString(opened));
                }
                int zeros = ++zeroReadCount;
                boolean reopened;
                // Wideband capture falls back to narrowband after more than 200 empty reads with
                // over 3000 ms since the last data. Other empty reads are logged and may trigger
                // one reopen below.
                if (!(sampleRate > 9000.0F) || zeros <= 200 || SipEngine.getTickCount() - lastReadTime <= 3000L) {
                    SipEngine eng5 = engine;
                    int level = eng5.logLevel;
                    // Empty reads are logged at level 7, for the first four, and then every 60th
                    // after 50, and only when the engine's call state is above 2. The reopen below
                    // depends on the same condition, so below level 7 it comes at the 60th empty
                    // read.
                    if ((level >= 7 || zeroReadCount < 5 || zeroReadCount > 50 && zeroReadCount % 60 == 0)
                            && (bytesRead < 1 && eng5.callState > 2)) {
                        int zeroCount = zeroReadCount;
                        if (zeroCount > 50 && !zeroReopenDone) {
                            logState(2, "WARNING, audio recording read zero. reopen. (" + SipEngine.intToStr(zeroReadLogCount) + " "
                                    + SipEngine.intToStr(zeroReadCount) + ")");
                            int state = audioRecord.getState();
                            StringBuilder builder = new StringBuilder()
                                    .append("WARNING, audio recording read zero. reopen. opened: ")
                                    .append(SipEngine.boolToString(opened)).append(", count: ").append(SipEngine.intToStr(bytesRead))
                                    .append(" for buffsize ").append(SipEngine.intToStr(bufferSize)).append(", allocsize: ")
                                    .append(SipEngine.intToStr(allocSize)).append(", offset: ").append(SipEngine.intToStr(readOffset))
                                    .append(", max: ").append(SipEngine.intToStr(bufferSize - readOffset)).append(", state: ")
                                    .append(SipEngine.intToStr(state)).append(", ep: ");
                            MediaStream ep = endpoint;
                            logState(5, builder.append(ep != null ? ep.endpointName : "").toString());
                            // The stream is set inactive and the line reopened at 8000 Hz, once
                            // per instance.
                            zeroReopenDone = true;
                            reopenReason = -25;
                            MediaStream ep2 = endpoint;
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
                                        .append("WARNING, audio recording read zero (").append(SipEngine.intToStr(zeroReadLogCount))
                                        .append(" ").append(SipEngine.intToStr(zeroReadCount)).append("). opened: ")
                                        .append(SipEngine.boolToString(opened)).append(", count: ").append(SipEngine.intToStr(bytesRead))
                                        .append(" for buffsize ").append(SipEngine.intToStr(bufferSize)).append(", allocsize: ")
                                        .append(SipEngine.intToStr(allocSize)).append(", offset: ").append(SipEngine.intToStr(readOffset))
                                        .append(", max: ").append(SipEngine.intToStr(bufferSize - readOffset)).append(", state: ")
                                        .append(SipEngine.intToStr(state)).append(", ep: ");
                                MediaStream ep = endpoint;
                                logState(5, builder.append(ep != null ? ep.endpointName : "").append(" ")
                                        .append(SipEngine.intToStr(zeroReadCount)).toString());
                            } else {
                                int logCount = zeroReadLogCount + 1;
                                zeroReadLogCount = logCount;
                                if ((logCount < 4 || logCount % 20 == 0) && level >= 5) {
                                    logState(5, "EVENT, audio recording read zero (" + SipEngine.intToStr(zeroReadLogCount) + " "
                                            + SipEngine.intToStr(zeroReadCount) + ") " + SipEngine.intToStr(bytesRead));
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
                            .append(SipEngine.intToStr(zeroReadCount)).append(" opened: ").append(SipEngine.boolToString(opened))
                            .append(", count: ").append(SipEngine.intToStr(bytesRead)).append(" for buffsize ")
                            .append(SipEngine.intToStr(bufferSize)).append(", allocsize: ").append(SipEngine.intToStr(allocSize))
                            .append(", offset: ").append(SipEngine.intToStr(readOffset)).append(", max: ")
                            .append(SipEngine.intToStr(bufferSize - readOffset)).append(", state: ").append(SipEngine.intToStr(state))
                            .append(", ep: ");
                    MediaStream ep = endpoint;
                    logState(5, builder.append(ep != null ? ep.endpointName : "").toString());
                    reopenReason = -24;
                    sampleRate = 8000.0F;
                    reopen(2);
                    zeroReadCount = 0;
                    reopened = true;
                }
                stage = 181;
                // Repeated empty reads back off: a yield after 3, an extra 1 ms after 64 and
                // another after 128.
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
                logState(5, "EVENT, audio recording read succ " + SipEngine.intToStr(bytesRead));
            }
            int offset = readOffset;
            int total = bytesRead + offset;
            // Partial frame: with bufferSize 640, a read of 400 and then one of 240 make 640, and
            // the second pass goes on with bytesRead set to the total.
            if (total < bufferSize) {
                // partial frame: keep collecting until the buffer is full
                stage = 19;
                if (engine.logLevel >= 5) {
                    logState(5, "EVENT, not enough rec data available." + SipEngine.intToStr(readOffset) + " "
                            + SipEngine.intToStr(bytesRead) + " " + SipEngine.intToStr(bufferSize));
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
            // The first full frame during an active call (state 12 to 14) is reported once to the
            // engine as rec2.
            if (recIssueLevel < 3) {
                MediaStream ep = endpoint;
                if (ep != null && ep.state >= 12 && endpoint.state < 15) {
                    recIssueLevel = 3;
                    engine.reportAudioIssue("rec2");
                }
            }
            lastReadTime = SipEngine.getTickCount();
            zeroReadCount = 0;
            // An odd count loses its last byte, so only whole 16-bit samples are processed.
            if (bytesRead % 2 != 0) {
                if (engine.logLevel >= 7) {
                    logState(7, "EVENT, audio rec is not even " + SipEngine.intToStr(bytesRead));
                }
                bytesRead--;
            }
            if (firstRecordTime == 0L) {
                firstRecordTime = SipEngine.getTickCount();
            }
            if (intervalStartTime == 0L) {
                intervalStartTime = SipEngine.getTickCount();
            }
            checkFrameInterval();
            if (stopRequested) {
                return false;
            }
            byte[] data = buffer;
            return preprocessExtern(bytesRead, data);
        } catch (Throwable e) {
            return handleRunError("ARecord_Read (" + SipEngine.intToStr(step) + ")", e);
        }
    }

    /**
     * Window in milliseconds after engine.recordStopTime that handleRunError uses.
     */
    private final static long T1 = 500;
    /**
     * Packets passed through receiveRtp.
     */
    public long packetCount = 0;
    public AudioQueue auxQueue = null;

    /**
     * Hands a processed frame to encodeFrame, directly or through the type 3 queue. It goes direct
     * only while engine.recQueueMode is below 1 and no queue exists; once the queue exists it
     * keeps being used. With engine.recordDisabled the frame is dropped and true returned.
     */
    public final boolean encodeExtern(int len, byte data[])
    {
        int stage = 1;
        if (len < 1 || data == null) {
            return true;
        }
        try {
            //put data into recording queue, or encode it directly when no queue is used
            if (!engine.recordDisabled)
            {
                stage = 11;
                if (engine.recQueueMode < 1 && recQueue == null) {
                    stage = 12;
                    return encodeFrame(len, data);
                }

                stage = 2;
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
        return true;
    }

    /**
     * Creates a recorder without a target, which is assigned later. The profile comes straight
     * from the engine, and initialize skips its endpoint step.
     */
    public AudioRecorderThread(SipEngine engine) {
        this.engine = engine;
        jitterBuffer = engine.profile;
        endpoints = Collections.synchronizedList(new LinkedList());
        if (endpoint != null) {
            endpoint = null;
        }
        initialize();
    }

    /**
     * Counts an error, logs it and tells the caller whether to go on. Past 2 errors, a message
     * containing the float-buffer conversion text sets engine.lastAudioError to -27; past 4 it
     * becomes -28. Errors with a message within T1 after engine.recordStopTime are logged as
     * events only. It returns true while errorCount is 6 or less and no stop falls within T1,
     * where a clock going backwards counts as outside. So a seventh error with no sends in between
     * stops the loop. A failure inside this method returns true.
     */
    public final boolean handleRunError(final String m, final Throwable e) {
        try {
            ++errorCount;
            String eMessage = e.getMessage();
            if (eMessage == null) eMessage = "";
            if (errorCount > 2) {
                if ( eMessage.indexOf("nsufficient float buffer to convert the sampl")>=0)
                    engine.lastAudioError = -27;
            }
            if (errorCount > 4) {
                engine.lastAudioError = -28;
            }
            if (engine.recordStopTime == 0 || SystemClock.elapsedRealtime() - engine.recordStopTime >= T1 || e.getMessage() == null) {
                engine.logException(2, "audiorecorder.innerrunxb ("+Integer.toString(stage)+" "+Integer.toString(debugStep)+") "+m, e);
            }else
            {
                log(4, "EVENT, on audiorecorder.innerrunxa ("+Integer.toString(stage)+" "+Integer.toString(debugStep)+") "+m+" "+e.getMessage());
            }
            if ( errorCount <= 6 && ( engine.recordStopTime == 0 || SystemClock.elapsedRealtime() - engine.recordStopTime < 0 || SystemClock.elapsedRealtime() - engine.recordStopTime >= T1 ) )
            {
                return true;
            }
            return false;
        } catch (Throwable e2) {
        }
        return true;
    }

    /**
     * Delivers a finished packet to streams through sendMedia. Before answer (state 7 to 11)
     * nothing is sent unless sendEarlyMedia is 4 or more or earlyMediaMode is 3 or more. With
     * earlyMediaMode 3 or more, every listed stream in state 11 to 14 gets the packet. The target
     * gets it only if it was not among them, or when that mode is off. With sendEarlyMedia below
     * 3, streams in state 11 are skipped. Each destination gets a fresh copy in sendBuffer.
     */
    public final void receiveRtp(final byte payload[], int len, int payloadoffset, boolean aMark) {
        int rstage = 1;
        try {
            if (stopRequested) return;
            if (engine.sendEarlyMedia<4 && engine.earlyMediaMode < 3 && endpoint!=null && endpoint.state<12 && endpoint.state>=7 ) return;

            rstage = 10;

            // Debug mode writes the counter and current time as text over the start of the
            // payload. This applies only to streams in mediaMode 1 at state 13 or above, and never
            // to headerless PCM (offset 0).
            if ((engine.rtpDebugMode > 0) && (endpoint!=null) && (endpoint.mediaMode==1) && (endpoint.state>=13) && (len>0) && (payloadoffset>0) )
            {
                rstage = 11;
                packetSeq++;
                final byte packetdata[] = SipEngine.stringToBytes(Integer.toString(packetSeq) + "," + Long.toString(SystemClock.elapsedRealtime()) + ",");
                System.arraycopy(packetdata, 0, payload, payloadoffset, packetdata.length);
                rstage = 11;
            }

            ++packetCount;


            // sendBuffer grows to the larger of len and allocSize and is reused afterwards.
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
                    final MediaStream tempep = (MediaStream) iterator.next();
                    rstage = 142;
                    // Notes whether the broadcast covered the target, so the target is not sent
                    // the packet twice.
                    if (tempep == endpoint) {
                        earlySent = true;
                    }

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
                            System.arraycopy(payload, 0, sendBuffer, 0, len);
                            rstage = 144;
                            tempep.sendMedia(engine.getMediaClock(), 3, sendBuffer, len, payloadoffset, null, aMark);
                            rstage = 144;
                        }
                    }
                }//while

                rstage = 15;
            }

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

    /**
     * Feeds Speex one or more codec frames and collects the encoded bytes. With frameMultiplier 2
     * or more and more than one frame of input, the input is split into frameSize pieces. So 640
     * bytes with frameSize 320 make two processData calls before one getProcessedData. It returns
     * 0 after an error.
     */
    public final int speexEncode(SpeexEncoder speexenc, byte audioData[], int len, byte voiceData[])
    {
        int stage = 1;
        try {
            int samples;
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
        return 0;
    }


    /**
     * Incremented for each successful direct open in openRecorderWithDevice.
     */
    public static int openCount;

    /////////////////////////////////////
    //Close Recorder
    /////////////////////////////////////
    public final void closeLine(boolean closeDevice) {
        try {
            // ignore repeated close requests while a close is still in progress
            if (endTimestamp != 0L && SystemClock.elapsedRealtime() - endTimestamp < 4000L) return;
            // Marks a close in progress; closeLineInner sets it back to 0, and so does the end of
            // this method.
            endTimestamp = SystemClock.elapsedRealtime();
            active2 = false; boolean done;
            // engine.recorderCloseMode above 2 turns the closeDevice request off.
            if (closeDevice && engine.recorderCloseMode > 2) closeDevice = false;

            // With engine.asyncAudioClose, the close runs on an AsyncTaskThread of task type 16.
            // It is awaited for at most 500 ms during termination and 2200 ms otherwise.
            if (audioRecord != null && engine != null && engine.asyncAudioClose) {
                // close on a helper thread and wait a limited time for it
                AsyncTaskThread closeTask = new AsyncTaskThread(engine);
                closeTask.taskType = 16;
                closeTask.payload = this; closeTask.playback = closeDevice;
                closeTask.start();
                if (engine.isTerminating) {
                    closeTask.waitUntilReallyStoppingWhileTimeoutMsec(500L);
                } else closeTask.waitUntilReallyStoppingWhileTimeoutMsec(2200L);

                done = true;
            } else {
                closeLineInner();
                done = false;
            }

            // The stream's audio effect and aec are dropped too, and done records that something
            // was closed, for the finish log.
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
        // Cleared even after an exception, so the guard never outlasts this call.
        endTimestamp = 0L;
    }
/////////////////////////////////////
    //ReOpen Recorder
    /////////////////////////////////////
    public final void reopen(int samplesPerChannel) {
        try {

            // The counter rises on every call. The twentieth call logs once, and it and all later
            // calls return without reopening.
            if ((++reopenCount) == 20 || reopenCount >= 20) {
                if ((reopenCount) == 20) {
                    log(5, "ERROR,skipping reopen because too many");
                }
                return;
            }

            log(3, "EVENT,reopen audio recorder with samplerate "+Float.toString(sampleRate)+" old was "+Float.toString(lastSampleRate));
            // needsRestart stays true until the end, so changePayload does not reconfigure halfway
            // through.
            needsRestart = true;
            reopenPending= false;
            engine.recorderOpened = false;
            startTime = 0L;
            // Buffers are rebuilt from the current framing before the line closes.
            initBuffers();

            closeLine(false);

            if (endpoint != null && endpoint.state >= 15) {
                log(5, "EVENT,ep terminated");  needsRestart = false; return;
            }

            boolean ok = false; if (audioRecord != null) SipEngine.sleepMs(1L);
            // Up to 7 tries with audiotrick set, so openRecorder keeps the sampleRate the caller
            // chose; after the third failure it waits 100 ms.
            for (int i = 0; i< 7; i++) {
                if (openRecorder(endpoint, i, true, samplesPerChannel)) {
                    onRecorderReopened();
                    ok = true;
                    break;
                }
                if (endpoint != null && endpoint.state >= 15) {	log(5, "EVENT,ep terminated");	needsRestart = false; return; }
                if (i == 2) SipEngine.sleepMs(100L); // wait for cleanup to finish
            }
            if (endpoint != null && endpoint.state >= 15) {	log(5, "EVENT,ep terminated");	needsRestart = false; return; }
            // If wideband failed on every try, narrowband is forced for this recorder and the
            // engine (-20) and 7 more tries run at 8000 Hz.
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
                    if (i == 2) SipEngine.sleepMs(100L); // wait for cleanup to finish
                }
            }
            // Skew measurement restarts after the reopen.
            startTime = 0L; needsRestart = false;
        } catch (Throwable exIgnor)	{
            engine.logException(2, "audiorecorder.ReOpen", exIgnor); needsRestart = false;
        }
    }

    /////////////////////////////////////
    //Create Recorder
    /////////////////////////////////////
    public final boolean openRecorderWithDevice(int source, int samplesPerChannel, int bufferParam, MediaStream ep) {
        try {
            stage = 309401;
            // deviceName records the engine's current recording device.
            deviceName = engine.recordingDevice;
            startTime = 0L;

            // first try the configured recording device, then fall back to the previous one
            if (source == 5) {
                stage = 309402; String dev = engine.getRecordingDevice(0);
                // The engine's first listed device is tried with source 0 when it differs from the
                // current one; on failure the previous device is restored.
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
            // Outside audio thread modes 1 and 3, the device is opened here on the calling thread.
            // Success counts in openCount and clears echoCancel and lastError. Failure sets
            // echoCancel, which makes terminate stop regardless of other calls.
            if (mode != 1 && mode != 3) {
                needsRestart = true;
                stage = 309409;
                boolean la = openRecorder(ep, source, false, samplesPerChannel);
                stage = 309410;
                if (la) {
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
            // The request is left to recordStep on the run thread: the arguments are stored,
            // openState becomes 1 and this thread checks every 50 ms.
            pendingEndpoint = ep;
            audioSource = source;
            minParam = samplesPerChannel;
            bufferSize2 = bufferParam;
            openState = 1;
            stage = 309408;
            for (int z = 0; z < 200; z++) { // max 10 secs
                SipEngine.sleepMs(50L);
                if (engine.isStopping || engine.isTerminating || openState > 2) {
                    break;
                }
            }
            // Only state 3 counts as success; a timeout, a stop or state 4 returns false.
            if (openState == 3) {
                return true;
            }
        } catch (Throwable tex) {
            engine.logException(3, "audiorecorder.OpenExExEx", tex);
        }

        needsRestart = false;
        return false;
    }
}
