package com.lanmelio.mizudroid.sipstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * The receive side of a call's audio: it decodes the RTP packets of its call and plays them to
 * AudioTrack, which AEC takes as the echo to cancel.
 */
public class AudioOutput
{
    public final SipEngine engine;
    public final MediaStream call;
    public AudioTrack track;
    public long lastStartTime, lastRestartTime;
    /** The rate it plays at, which the recorder's echo and speech checks compare with theirs. */
    public float sampleRate = 8000;
    /** Whether its queue is kept short; the recorder's queues then drop to 4 frames. */
    public boolean shortQueue;
    /** Whether the far side speaks, from what this output plays. */
    public final RecordingFilter vad;
    private final byte[] pcm = new byte[4096];

    public AudioOutput(SipEngine engine, MediaStream call)
    {
        this.engine = engine;
        this.call = call;
        vad = new RecordingFilter(false, engine, 1, "play");
    }

    /**
     * One received packet (with rtp false, its payload alone): G.711 audio (payload type 0 mu-law,
     * 8 A-law) is decoded and played; a conference, and a recorded call, keeps it as what this line heard.
     */
    public void decode(byte[] data, int length, boolean silent, boolean rtp, String address, int port, boolean ignored, boolean dropped)
    {
        int header = rtp ? 12 + 4 * (data[0] & 0x0F) : 0;
        int samples = Math.min(length - header, pcm.length / 2);
        int payload = rtp ? data[1] & 0x7F : call.payloadType;
        if (ignored || dropped || samples <= 0 || payload != 0 && payload != 8)
            return;
        if (silent)
            Arrays.fill(pcm, 0, 2 * samples, (byte) 0);
        else if (payload == 8)
            PcmUtil.decodeAlaw(data, header, samples, pcm);
        else
            PcmUtil.decodeUlaw(data, header, samples, pcm);
        if (call.conference || engine.recordAll > 0 || call.recordCall > 0) {
            short[] heard = new short[samples];
            for (int i = 0; i < samples; i++)
                heard[i] = PcmUtil.readSample(2 * i, pcm);
            call.heard = heard;
        }
        vad.process(2 * samples, pcm);
        write(2 * samples, pcm);
    }

    /** Plays count bytes of 16-bit PCM at 8 kHz, opening the track on the first frame. */
    public void write(int count, byte[] b)
    {
        if (track == null) {
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
            track.play();
            lastStartTime = SystemClock.elapsedRealtime();
        }
        track.write(b, 0, count);
    }

    public void close()
    {
        if (track != null)
            track.release();
        track = null;
    }

    public void log(int level, String message)
    {
        engine.log(level, message + " (line " + call.line + ")", false);
    }
}
