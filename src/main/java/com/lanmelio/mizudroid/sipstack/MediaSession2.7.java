package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import com.lanmelio.mizudroid.opuspack.OpusCodec;

//        audio recording
public final class MediaSession2 extends Thread {
    public boolean active2 = false;
    public AudioRecord audioRecord = null;

    public Endpoint endpoint = null;
    /**
     * Cleared at the start of openRecorder so that an earlier stop does not affect a new open.
     */
    public volatile boolean stopRequested = false;

    public OpusCodec opusCodec2 = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;

    public int payloadType = 0;
    public int sampleCount = 0;

    public float sampleRate = 8000.0F;
    public float lastSampleRate = 8000.0F;
    /**
     * Set to -21 after a failed open above 9000 Hz. Any value of zero or below makes the next open
     * remap the codec value.
     */
    public int channelCount2 = 1;

    public SipEngine engine = null;
    public int errorCode = -101;
    /**
     * Kept between 1 and 6. When derived values fall outside that range, it falls back to
     * framesPerPacket and then to 2.
     */
    public int frameMultiplier = 1;
    public int frameSize = 320;
    public int channelMode = 1;
    public int epExtraCount = 80;
    public int bitrateBits = 240;

    public boolean muted = false;

    public int frameMs = 20;

    public boolean enabled = true;
    public int bufferPos = 0;
    public byte[] buffer2 = null;
    public SipProfile jitterBuffer = null;
    public int silenceCount = 0;

    public boolean active = true;

    public boolean reopenPending = false;
    public boolean needsRestart = false;

    public String deviceName2 = "";
    public String audioSourceName = "";
    /**
     * Progress marker written throughout openRecorder and printed in its exception logs.
     */
    public volatile int stage = 0;
    public int bytesRead2 = 0;
    public long elapsedMs = 0L;
    public int errorCount2 = 0;

    public int bufferOffset = 0;

    public int generation = 0;

    public long lastOpenTime = 0L;
    public long elapsed = 0L;

    public long startTime = 0L;
    public int errorCount = 0;
    public int retryCount = 0;

    public int codecIndex = 0;
    public AudioQueue audioQueue;

    /**
     * Opens the audio recorder for ep, or for the current endpoint when ep is null. It returns
     * true when recording is open, is already open at a compatible rate, or uses the virtual
     * device. trycount picks a different buffer size and source strategy on each retry.
     */
    public final synchronized boolean openRecorder(Endpoint ep, int trycount, boolean audiotrick, int device) {

        try {
            stage = 1;
            reopenPending = false;
            engine.recordPaused = false;

            needsRestart = true;

            if (ep != null)
                if (endpoint != ep) {
                    log(5, "EVENT,set audio recording2 as ep " + ep.name);
                    endpoint = ep;
                    applyPayloadType(endpoint.getPayloadType(), 2);
                }

            // An endpoint at state 15 or more, or a terminating engine, aborts before any device
            // work. In that case nothing is closed.
            if ((endpoint != null && endpoint.state >= 15) || engine.terminating) {
                log(5, "EVENT,ep terminated while opening");
                return false;
            }

            log(3, "EVENT,open audio recorder try " + SipEngine.toStr(trycount) + " from " + SipEngine.toStr(device) + " (" + engine.threadInfo(MediaSession2.this) + ")");
            engine.recorderErrorText = "";
            float f = -2;

            // A stop left over from an earlier session is cleared so it does not end this new
            // recorder.
            if (stopRequested) {
                stopRequested = false;
                log(5, "WARNING,recorder was already terminated before");
            }

            if (!audiotrick) {
                f = engine.recordSampleRate(payloadType, audiotrick);
            }

            silenceCount = 0;

            if (f < 0)
                f = sampleRate;

            // This applies when a recorder is already active and audioState is 3 or more. It is
            // reopened only when reopenLevel is at least 2 and the new rate differs from the last
            // opened rate by 2 Hz or more. For example, 8000 to 16000 reopens, while 8000 to 8001
            // returns true and keeps the current recorder.
            if ((engine.audioState == 3 || engine.audioState > 3) && active2) {

                if (engine.reopenLevel >= 2 && ((f - lastSampleRate) <= -2 || (f - lastSampleRate) >= 2)) {

                    log(3, "EVENT,reopen audio recorder with different samplerate. old: " + SipEngine.floatStr(lastSampleRate) + " new: " + SipEngine.floatStr(f));
                } else {
                    log(3, "EVENT,open audio recorder already opened");
                    return true;
                }
            } else
                log(4, "EVENT,open new audio instance " + SipEngine.toStr(engine.audioState));

            if (f > 0)
                sampleRate = f;

            if (trycount > 1)
                engine.recorderRetried = true;

            elapsedMs = SipEngine.now();

            errorCount2 = 0;

            errorCode = engine.codecForPayload(payloadType, true);
            if (channelCount2 <= 0) {
                if (errorCode == -104 || errorCode == -105)
                    errorCode = -101;
                else if (errorCode == -1011 || errorCode == -1013 || errorCode == -1012)
                    errorCode = -109;
            }

            bufferPos = 0;
            buffer2 = null;

            startTime = 0;

            // This reuses the frame size of the last recording when it had the same codec value
            // and its byte count is a multiple of 160. For example, 640 last bytes and a frameSize
            // of 320 give a multiplier of 2. For 480 and 320 the remainder is not zero, so the
            // multiplier stays 0 and falls back to framesPerPacket.
            if (engine.lastRecCount > 0 && engine.lastRecFrameBytes > 0 && engine.codecForPayload(engine.lastRecPayload, false) == errorCode && engine.lastRecFrameBytes % 160 == 0) {
                log(5, "EVENT,audio recorder set frame size after last rec " + SipEngine.toStr(engine.lastRecFrameBytes) + " " + SipEngine.toStr(engine.lastRecPayload));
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
            frameMs = frameMultiplier * engine.frameInterval(errorCode);
            bitrateBits = frameMultiplier * 8 * engine.frameMillis(errorCode);

            muted = true;

            // A configured packet time of 10 ms or more overrides the multiplier, but only for
            // codec values above -109. For example, packetMillis 60 with frameMillis 20 gives 3. A
            // packetMillis of 10 with frameMillis 20 gives 0, which falls back to framesPerPacket
            // and then to 2. frameMs keeps the value computed before this override.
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

            generation = 1;
            lastOpenTime = SipEngine.now();
            elapsed = 0;
            stage = 2;

            stage = 3;
            if (engine.recordDevice == null)
                engine.recordDevice = "";
            String info = "";
            if (endpoint != null) {
                stage = 384417;
                info = new StringBuilder().append(" payload: ").append(SipEngine.toStr(endpoint.getPayloadType())).append(" codec:  ").append(engine.codecName(engine.codecForPayload(endpoint.getPayloadType(), false))).append(" starting with rtp cseq ").append(SipEngine.toStr(endpoint.rtpSeq)).toString();
            }
            stage = 384418;

            if (engine.recordDevice.length() > 0)
                deviceName2 = engine.recordDevice;


            log(3, "EVENT,open audio recorder instance: " + SipEngine.toStr(engine.instanceId) + " device: " + engine.recordDevice + " samplerate: " + SipEngine.floatStr(sampleRate) +
                    " timing: " + SipEngine.longStr((long) (bitrateBits / 8)) + " (" + engine.frameMillis(errorCode) + ") frames: " + SipEngine.toStr(frameMultiplier) + " ival: " + SipEngine.toStr(frameMs) +
                    " (" + SipEngine.toStr(engine.framesPerPacket(errorCode)) + ") pcmbuff: " + SipEngine.toStr(frameMultiplier * frameSize) + " (" + SipEngine.toStr(frameSize) + ") min: " + SipEngine.toStr(epExtraCount) + " " + info);

            // Any previous recorder line is closed before a new AudioRecord is created. Tries
            // after the first pass true.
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

                // A forced headset skips detection and clears both the rec headset mode and
                // volumeMode.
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

                    // With volumeModeSetting 1, the level is measured only when volumeMode is
                    // still below 1. A level under 4000 gives mode 1, otherwise mode 2.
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

            // volumeMode 3 is re-resolved on every open. It becomes 0 without a headset mode,
            // otherwise 1 or 2 depending on a level threshold of 4000.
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

            // routeMode 3 is resolved from the headset and volume modes. Headset mode 1 or volume
            // mode 1 gives 1, volume mode 2 gives 2, and anything else gives 0.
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

            // Without a physical recorder device, only the virtual value is copied and the session
            // is marked active.
            if (engine.usesRecorderDevice(endpoint)) {
                stage = 507;

                try {
                    // Several parameter spellings are sent for each effect. Failures are swallowed
                    // so that opening continues.
                    if (SipEngine.sdkInt >= 5 && audio != null) {
                        stage = 508;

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

                // The older mono constant is kept for SDK levels below 5 and for tries 4 and
                // later. Tries 1 to 3 on newer SDKs use CHANNEL_IN_MONO.
                int recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                if (SipEngine.sdkInt >= 5 && trycount < 4) {
                    recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                }

                int minBufferSize = 0;

                stage = 509;

                minBufferSize = AudioRecord.getMinBufferSize((int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT);

                stage = 510;

                // getMinBufferSize returns a negative code on failure. Both an error code and an
                // implausibly large value above 32000 are replaced by 320 bytes, which is 160
                // 16-bit mono samples.
                if (minBufferSize < 1) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.toStr(minBufferSize));
                    minBufferSize = 160 * 2;
                } else if (minBufferSize > 32000) {
                    log(3, "WARNING,audiorecorder min buffsize ret " + SipEngine.toStr(minBufferSize));
                    minBufferSize = 160 * 2;
                } else
                    log(5, "EVENT,audiorecorder min buffsize ret " + SipEngine.toStr(minBufferSize));

                // The requested buffer is the packet PCM size times bufferFrames. For example, 2 *
                // 320 * 4 = 2560 bytes. When that is below the minimum, twice the minimum is used
                // instead.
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
                    audio.setMicrophoneMute(false);
                } catch (Throwable e) {
                    engine.logIgnoredException(2, "audiorecorder.setMicrophoneMuteOff", e);
                }

                try {
                    stage = 512;
                    int recType = engine.recordType;

                    int audioSourceId;

                    // On the first try the configured source types 0 and 1 are swapped, so the
                    // first attempt uses the other of the two defaults.
                    if (trycount == 1) {
                        log(5, "EVENT,audiotrickrec trycount");
                        if (recType == 0)
                            recType = 1;
                        else if (recType == 1)
                            recType = 0;
                    }

                    stage = 513;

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
                            // An unknown recType opens MIC but leaves audioSourceName at whatever
                            // the previous open stored.
                            audioSourceId = MediaRecorder.AudioSource.MIC;
                            break;
                    }

                    // The audio mode is toggled 2 then 0 before opening on these devices, except
                    // on try 5.
                    if (engine.isSamsung() && trycount != 5) {
                        stage = 514;
                        log(5, "EVENT,recorder samsung trick");
                        engine.setAudioMode(audio, 2, 51);
                        engine.setAudioMode(audio, 0, 52);
                    }

                    stage = 515;


                    // Retry numbers override the configured source: try 2 uses MIC, try 3 uses
                    // DEFAULT after toggling the audio mode, try 4 uses VOICE_UPLINK and try 6
                    // uses DEFAULT. Try 5 keeps the configured source and relies on the fallback
                    // chain below.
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

                    log(5, "EVENT,audiorecorder opening with mode " + SipEngine.toStr(recType) + " " + SipEngine.toStr(audio.getMode()) + " buffer " + SipEngine.toStr(minBufferSize) + " " + SipEngine.toStr(bufferSize) +
                            " sample: " + SipEngine.toStr((int) sampleRate) + " source: " + SipEngine.toStr(audioSourceId) + " " + this.audioSourceName + "/" + SipEngine.modeName(audio.getMode()) + " channel: " + SipEngine.toStr(1));

                    stage = 520;
                    audioRecord = new AudioRecord(audioSourceId, (int) sampleRate, recordChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    stage = 521;

                    st = audioRecord.getState();

                    stage = 522;

                    // getState can lag right after construction, so it is polled up to 20 times
                    // with a one-unit sleep before the attempt counts as failed.
                    if (st != AudioRecord.STATE_INITIALIZED) {
                        for (int i = 0; i < 20; i++) {
                            SipEngine.sleep(1);
                            st = audioRecord.getState();
                            if (st == AudioRecord.STATE_INITIALIZED)
                                break;
                        }
                    }

                    if (st != AudioRecord.STATE_INITIALIZED) {

                        log(4, "WARNING,recorder state is " + SipEngine.toStr(st) + " (vs " + SipEngine.toStr(AudioRecord.STATE_INITIALIZED) + ")");

                        stage = 523;
                        ok = false;

                        // Only tries 2 and 5 attempt alternate sources here; other tries fall
                        // through with ok false. The first alternate swaps MIC and
                        // VOICE_COMMUNICATION.
                        if (trycount == 2 || trycount == 5) {
                            if (SipEngine.sdkInt >= 5)
                                recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                            else
                                recordChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

                            engine.recorderFailed = true;
                            // Only the first failure code is kept. Later failures do not overwrite
                            // a code already set.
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

                            // Try 5 forces 8000 Hz. It then cycles DEFAULT, MIC,
                            // VOICE_COMMUNICATION, CAMCORDER and VOICE_CALL with the computed
                            // buffer, and repeats the same sources with only the minimum buffer.
                            // Each failed instance is released before the next is created.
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

                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                log(4, "EVENT,recorder state recovered with " + SipEngine.toStr(stage));
                                stage = 535;
                            }
                        }
                    } else {
                        ok = true;
                    }

                    stage = 540;

                    if (audioRecord != null && ok) {
                        stage = 541;
                        audioRecord.startRecording();
                        stage = 542;
                        st = audioRecord.getRecordingState();
                        stage = 543;
                        // When startRecording does not reach the recording state, this retries at
                        // 8000 Hz. It tries the swapped MIC/VOICE_COMMUNICATION source, then
                        // DEFAULT, then MIC with the minimum buffer, and releases each failed
                        // instance first.
                        if (st != AudioRecord.RECORDSTATE_RECORDING) {
                            stage = 544;
                            log(4, "WARNING,recorder start state is " + SipEngine.toStr(st));

                            try {
                                audioRecord.release();
                            } catch (Throwable exc) {
                            }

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
                                log(4, "EVENT,recorder start state recovered with " + SipEngine.toStr(stage));
                                ok = true;
                            }
                        }
                    }

                    stage = 550;
                } catch (Throwable e) {
                    // Any exception while opening marks the attempt failed and clears enabled.
                    ok = false;
                    engine.logException(2, "audiorecorder.OpendefaultX (" + SipEngine.toStr(stage) + ")", e);
                    if (enabled)
                        enabled = false;
                }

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
                    // A failed third try also reports 214 to jitterBuffer and pauses 150 before
                    // returning.
                    if (trycount == 3) {
                        jitterBuffer.notifyError(214);
                        SipEngine.sleep(150);
                    }
                    return false;
                }

                // A setting above 1 always requests the hardware effect. A setting of 1 requests
                // it only when effectsMode is not 1. echoCancel is raised to 3 once a canceler is
                // created.
                if (ok && SipEngine.sdkInt >= 16 && (engine.echoCancel > 1 || (engine.echoCancel > 0 && engine.effectsMode != 1)) && SipEngine.sdkInt >= 16) {
                    try {
                        if (AcousticEchoCanceler.isAvailable()) {
                            log(5, "EVENT,audiorec set hardware aec");
                            AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                            if (canceler != null) {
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
                            if (suppressor != null)
                                suppressor.setEnabled(true);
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
                            if (agc != null)
                                agc.setEnabled(true);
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
                log(3, "EVENT, not using audio physical recorder device");
                stage = 506;
                bytesRead2 = engine.virtualRecorderValue;
                active2 = true;
                return true;
            }
        } catch (Throwable e) {
            engine.logException(1, "audiorecorder.Open (" + stage + ")", e);
        }
        // Reached only after an exception in the outer block. The stage marker records that path
        // before the line is closed.
        stage = 56149;

        if (trycount > 1)
            closeLine(true);
        else
            closeLine(false);

        return false;
    }

}
