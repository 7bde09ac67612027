package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.mizudroid.ilbcpack.ilbcwrap;
import com.lanmelio.mizudroid.opuspack.Opuswrap;
import org.xiph.speex.SpeexEncoder;

/**
 * Runs one media session and holds one lazily created encoder per codec family. The fixed payloads
 * 104-106 and 110-113 reuse the same encoder fields as the configured speex and opus payloads.
 */
public final class MediaSession2 extends Thread {
    public boolean active2 = false;
    public Endpoint endpoint = null;
    public volatile boolean stopRequested = false;
    public SpeexEncoder speexEncoder = null;
    public SpeexEncoder speexEncoder2 = null;
    public SpeexEncoder speexEncoder3 = null;
    public CodecHolder codecHelper = null;
    public Opuswrap encoderBuffer = null;
    public Opuswrap opusCodec2 = null;
    public Opuswrap decoderBuffer = null;
    public Opuswrap opusCodec4 = null;
    public gsmnative gsmCodec = null;
    public GsmCodec audioCodec = null;
    public g9main g9Encoder = null;
    public ilbcwrap ilbcCodec = null;
    public int payloadType = 0;
    public int sampleCount = 0;
    /**
     * Each codec branch checks this against its own window before encoding. On a mismatch the
     * branch overwrites it and calls reopen instead of encoding.
     */
    public float sampleRate = 8000.0F;
    public int channelCount2 = 1;
    public SipEngine engine = null;
    /**
     * Minimum encoded length, in bytes, for a frame to be sent. Shorter output is dropped.
     */
    public int channelMode = 1;
    public boolean firstPacket = true;
    public int retryCount = 0;
    public int debugStep = 0;
    /**
     * Output buffer shared by every frame. It must hold at least datalen / 2 bytes for the G.711
     * and fallback paths.
     */
    public byte[] scratchBuffer = null;
    public int errorStep;
    public final byte[] headerA;
    public AudioQueue audioQueue;

    // Encodes one recorded frame with the current payload's codec and hands it on for sending.
    // A sample rate that does not fit the codec makes the recorder reopen instead.
    public final boolean encodeFrame(int datalen, byte[] samples) {
        // step tells the error report which stage failed
        int step = 1;
        try {
            // Returning false tells the caller to stop recording. Every other non-error path
            // returns true.
            if (stopRequested) {
                return false;
            }
            debugStep = 43;
            step = 662;

            int rtplen;
            int pt = payloadType;

            if (pt == 0) { //PCMU 8000/1
                // Any rate above 9000 counts as wrong for this 8 kHz codec. The frame is discarded
                // and true keeps the caller running while the recorder reopens.
                if (sampleRate > 9000.0F) { // frekvencia korrekcio
                    sampleRate = 8000.0F;
                    reopen(5);
                    return true;
                }
                // Input is 16-bit PCM at two bytes per sample, and G.711 writes one byte per
                // sample. For example, 320 bytes in gives 160 samples and 160 bytes out.
                rtplen = datalen / 2;
                step = 100520;
                PcmUtil.encodeUlaw(samples, rtplen, scratchBuffer);
                // The G.711 branches clear this on every frame. The other codecs set or clear it
                // only when their encoder is first created.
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
                if (alawMode == 1) {
                    AlawConverter.encode(0, rtplen, samples, scratchBuffer);
                } else if (alawMode == 2) {
                    if (codecHelper == null) {
                        codecHelper = new CodecHolder();
                    }
                    // rtplen * 2 is datalen rounded down to an even byte count, e.g. 321 becomes
                    // 320.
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
                    rtplen = audioCodec.encode(samples, datalen, scratchBuffer);
                } else {
                    step = 100523;
                    rtplen = gsmCodec.encode(samples, datalen, scratchBuffer);
                }
            } else if (pt == 18 && engine.g729Enabled > 0) { //g729 8000/1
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

                if (speexEncoder == null) {
                    step = 100501;
                    speexEncoder = new SpeexEncoder();
                    // JSpeex arguments: mode 0 (narrowband), quality 3, 8000 Hz, mono. Complexity
                    // is applied once, at creation.
                    speexEncoder.init(0, 3, 8000, 1);
                    speexEncoder.getEncoder().setComplexity(SipEngine.speexComplexity);
                }

                step = 100502;
                rtplen = speexEncode(speexEncoder, samples, datalen, scratchBuffer);
            } else if (pt == engine.speexWbPayload && engine.speexWbEnabled > 0 && channelCount2 > 0) { //speexwb
                step = 7220;
                // Accepts roughly 16 kHz, anywhere in 15000-17000. Outside that range the rate is
                // forced to exactly 16000 and the recorder reopens.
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
                // 320 bytes is 160 samples, only 10 ms at 16 kHz. Smaller input is still encoded,
                // only logged.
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
                // Returns before the common send block when nothing is sendable: the output is too
                // short, or the session is inactive with no retries left. The frame is dropped,
                // but true keeps recording alive.
                if (rtplen < channelMode || (!active2 && retryCount <= 0)) {
                    return true;
                }
            } else if (pt == 104 && engine.speexNbEnabled > 0) { //speexnb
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

                if (encoderBuffer == null) {
                    step = 7235;
                    encoderBuffer = new Opuswrap();
                    // encoderBuffer is the 8 kHz opus encoder, shared with payload 110, so
                    // whichever branch runs first creates it.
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
                // Only a lower bound here. Any rate of 47000 or above is accepted as 48 kHz.
                if (sampleRate < 47000.0F) {
                    sampleRate = 48000.0F;
                    reopen(18);
                    return true;
                }

                // decoderBuffer is used as the 48 kHz opus encoder and is shared with payload 112.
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
                step = 7254;
                rtplen = datalen / 2;
                PcmUtil.encodeFallback(samples, rtplen, scratchBuffer);
            }

            step = 7255;
            debugStep = 50;

            // Same gate as the per-codec early returns. Output shorter than channelMode, or an
            // inactive session with no retries, drops the frame and still returns true.
            if (rtplen >= channelMode && (active2 || retryCount > 0)) {
                // Logs the negotiated payload only once per session, on the first frame actually
                // sent.
                if (firstPacket) {
                    firstPacket = false;
                    log(3, "EVENT,recorder payload is " + SipEngine.intToStr(payloadType) + " "
                            + engine.codecName(engine.codecIndex(payloadType, false)));
                }

                step = 6621;
                // stopRequested is volatile and may be set from another thread while encoding
                // runs. Checking it again here avoids sending after a stop.
                if (stopRequested) {
                    return false;
                }
                return sendExtern(rtplen, scratchBuffer);
            }

            debugStep = 51;
            return true;
        } catch (Throwable e) {
            // Catches Throwable so native codec failures are reported too. The step value shows
            // which stage failed, and handleRunError's result becomes the return value.
            return handleRunError("ARecord_Encode (" + SipEngine.intToStr(step) + ")", e);
        }
    }
}
