package com.lanmelio.mizudroid.opuspack;

import com.lanmelio.mizudroid.sipstack.SipEngine;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

/**
 * Stand-in for the stack's own Opus pack (opuspack), which is not in the repository: the encoder
 * AudioRecorderThread uses, over the served Opus codec io.github.jaredmdobson:concentus. The codec number
 * picks the rate: -109 8 kHz, -1011 16 kHz, -1012 24 kHz, -1013 48 kHz.
 */
public class Opuswrap
{
    private OpusEncoder encoder;
    private SipEngine engine;

    public boolean init(int codec, SipEngine engine, boolean encode)
    {
        this.engine = engine;
        int rate = codec == -1011 ? 16000 : codec == -1012 ? 24000 : codec == -1013 ? 48000 : 8000;
        try {
            encoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            return true;
        } catch (Exception e) {
            engine.logException(3, "opus init", e);
            return false;
        }
    }

    /** Encodes one frame of 16-bit little-endian PCM (length bytes) into out; returns its bytes, 0 on failure. */
    public int encode(byte[] pcm, int length, byte[] out)
    {
        try {
            return encoder.encode(pcm, 0, length / 2, out, 0, out.length);
        } catch (Exception e) {
            engine.logException(3, "opus encode", e);
            return 0;
        }
    }

    public void release()
    {
        encoder = null;
    }
}
