package com.lanmelio.mizudroid.g9pack;

import com.lanmelio.mizudroid.sipstack.SipEngine;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the stack's own G.729 pack (g9pack), which is not in the repository: the Java G.729
 * engine g9main uses, handing each 10 ms frame (80 samples of 16-bit PCM, 10 bytes of G.729) to
 * the served codec org.restcomm.media.codecs:g729.
 */
public class G729Engine
{
    private final SipEngine engine;
    private Encoder encoder;
    private Decoder decoder;

    public G729Engine(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encode)
    {
        if (encode)
            encoder = new Encoder();
        else
            decoder = new Decoder();
        return true;
    }

    /** Codes each whole 160-byte PCM frame of in; returns the bytes written to out. */
    public int encode(byte[] in, int insize, byte[] out)
    {
        return code(in, insize, 160, encoder::process, out);
    }

    /** Decodes each whole 10-byte frame of in; returns the PCM bytes written to out. */
    public int decode(byte[] in, int insize, byte[] out)
    {
        return code(in, insize, 10, decoder::process, out);
    }

    private static int code(byte[] in, int insize, int framesize, UnaryOperator<byte[]> codec, byte[] out)
    {
        int written = 0;
        for (int i = 0; i + framesize <= insize; i += framesize) {
            byte[] coded = codec.apply(Arrays.copyOfRange(in, i, i + framesize));
            System.arraycopy(coded, 0, out, written, coded.length);
            written += coded.length;
        }
        return written;
    }
}
