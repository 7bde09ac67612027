package com.lanmelio.mizudroid.sipstack;

/**
 * Voice activity detection on 16-bit PCM frames: a frame is speech when its level stands well above
 * the noise floor the filter tracks, and speech holds on for a few frames after it stops.
 */
public class RecordingFilter
{
    public final boolean recording;
    public final SipEngine engine;
    public final int mode;
    public final String name;
    private double noise = 200;
    private int hangover;
    private boolean speaking;

    public RecordingFilter(boolean recording, SipEngine engine, int mode, String name)
    {
        this.recording = recording;
        this.engine = engine;
        this.mode = mode;
        this.name = name;
    }

    public void process(int length, byte[] pcm)
    {
        int samples = length / 2;
        if (samples < 1)
            return;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            double s = PcmUtil.readSample(2 * i, pcm);
            sum += s * s;
        }
        double level = Math.sqrt(sum / samples);
        // the floor falls at once to a quieter frame and rises over some 20 s, so that speech does not raise it
        noise = level < noise ? level : noise + (level - noise) * 0.001;
        boolean voice = level > Math.max(3 * noise, 300);
        hangover = voice ? 10 : Math.max(hangover - 1, 0);
        boolean now = hangover > 0;
        if (now != speaking)
            engine.log(5, "EVENT,vad " + name + (now ? " speaking" : " silence"), false);
        speaking = now;
    }

    public boolean isSpeaking()
    {
        return speaking;
    }
}
