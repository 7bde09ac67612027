package com.lanmelio.mizudroid.ilbcpack;

import com.lanmelio.mizudroid.sipstack.SipEngine;

import java.util.Arrays;

/**
 * Plain stand-in for the stack's own iLBC pack (ilbcpack), which is not in the repository and for
 * which no served Java codec exists: it gives each 30 ms frame (480 bytes of 16-bit PCM) the 50
 * bytes of an iLBC frame, silent, so that the recorder's iLBC path runs. It does not encode speech.
 */
public class ilbcwrap
{
    private final SipEngine engine;

    public ilbcwrap(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean init(boolean encode)
    {
        engine.log(4, "EVENT,ilbc stand-in: frames are silent", false);
        return true;
    }

    public int encode(byte[] pcm, int length, byte[] out)
    {
        int bytes = length / 480 * 50;
        Arrays.fill(out, 0, bytes, (byte) 0);
        return bytes;
    }
}
