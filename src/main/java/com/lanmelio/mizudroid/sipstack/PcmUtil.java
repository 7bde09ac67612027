package com.lanmelio.mizudroid.sipstack;

/**
 * G.711 mu-law (PCMU) and A-law (PCMA) for 16-bit little-endian PCM.
 */
public class PcmUtil
{
    /** Encodes count samples of pcm into count bytes of out. */
    public static void encodeUlaw(byte[] pcm, int count, byte[] out)
    {
        for (int i = 0; i < count; i++) {
            int sample = readSample(2 * i, pcm);
            int sign = sample < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1)
                exponent--;
            int mantissa = (magnitude >> (exponent + 3)) & 0x0F;
            out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
    }

    /** Decodes count bytes of ulaw into count samples of pcm. */
    public static void decodeUlaw(byte[] ulaw, int offset, int count, byte[] pcm)
    {
        for (int i = 0; i < count; i++) {
            int u = ~ulaw[offset + i] & 0xFF;
            int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
            writeSample((u & 0x80) != 0 ? -magnitude : magnitude, pcm, 2 * i);
        }
    }

    /** The 16-bit little-endian sample at byte offset index. */
    public static short readSample(int index, byte[] pcm)
    {
        return (short) ((pcm[index] & 0xFF) | (pcm[index + 1] << 8));
    }

    public static void writeSample(int sample, byte[] pcm, int index)
    {
        pcm[index] = (byte) sample;
        pcm[index + 1] = (byte) (sample >> 8);
    }

    /** Encodes count samples of pcm into count bytes of A-law. */
    public static void encodeAlaw(byte[] pcm, int count, byte[] out)
    {
        for (int i = 0; i < count; i++)
            out[i] = alaw(readSample(2 * i, pcm));
    }

    static byte alaw(int sample)
    {
        int sign = sample >= 0 ? 0x80 : 0;
        int magnitude = Math.min(sample >= 0 ? sample : -sample - 1, 32767) >> 3;
        int exponent = 0;
        while (magnitude >= 32 << exponent && exponent < 7)
            exponent++;
        int mantissa = (exponent == 0 ? magnitude >> 1 : magnitude >> exponent) & 0x0F;
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
    }

    /** Decodes count bytes of A-law from offset into count samples of pcm. */
    public static void decodeAlaw(byte[] alaw, int offset, int count, byte[] pcm)
    {
        for (int i = 0; i < count; i++) {
            int a = (alaw[offset + i] ^ 0x55) & 0xFF, exponent = (a >> 4) & 7;
            int magnitude = exponent == 0 ? ((a & 0x0F) << 4) + 8 : (((a & 0x0F) << 4) + 0x108) << (exponent - 1);
            writeSample((a & 0x80) != 0 ? magnitude : -magnitude, pcm, 2 * i);
        }
    }

    /** Adds samples to the 16-bit PCM of the first length bytes of pcm, clipped to 16 bits. */
    public static void add(short[] samples, byte[] pcm, int length)
    {
        for (int i = 0; i < samples.length && 2 * i + 1 < length; i++)
            writeSample(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, readSample(2 * i, pcm) + samples[i])), pcm, 2 * i);
    }

    /** Swaps the two bytes of each of count 16-bit samples. */
    public static void swapBytes(int count, byte[] pcm)
    {
        for (int i = 0; i < 2 * count; i += 2) {
            byte b = pcm[i];
            pcm[i] = pcm[i + 1];
            pcm[i + 1] = b;
        }
    }
}
