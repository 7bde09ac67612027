package com.lanmelio.mizudroid.sipstack;

/** The A-law coder the recorder keeps when alawmode is 2: length bytes of 16-bit PCM in, one byte a sample out. */
public class CodecHolder
{
    public void encode(byte[] pcm, int length, byte[] out)
    {
        PcmUtil.encodeAlaw(pcm, length / 2, out);
    }
}
