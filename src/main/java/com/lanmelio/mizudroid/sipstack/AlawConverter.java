package com.lanmelio.mizudroid.sipstack;

/** G.711 A-law from 16-bit PCM, from a sample offset on (alawmode 1). */
public class AlawConverter
{
    public static void encode(int offset, int count, byte[] pcm, byte[] out)
    {
        for (int i = 0; i < count; i++)
            out[i] = PcmUtil.alaw(PcmUtil.readSample(2 * (offset + i), pcm));
    }
}
