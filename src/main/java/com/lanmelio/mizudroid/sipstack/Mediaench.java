package com.lanmelio.mizudroid.sipstack;

/**
 * The Java side of the stack's native media enhancement library (Speex echo cancelling), which is
 * not here: nothing loads it, so loadState stays below 3 and its callers take their paths for a
 * missing library.
 */
public class Mediaench
{
    /** The library's state: 3 and above, loaded. */
    public static int globalState;
    public int loadState;
    public SipEngine owner;

    public Mediaench(int id, SipEngine owner, boolean upnp)
    {
        this.owner = owner;
    }

    public static native int GMizuSpeexInit(int id, int playback, int denoise, int agc, int echo, int silence, float volume, int rate, int framesize);

    public static native int GMizuSpeexDestroy(int id);

    public static native int GMizuSpeexProcess(int id, byte[] near, int length, byte[] far, int playbackdelay);
}
