package com.lanmelio.mizudroid.sipstack;

import android.media.AudioTrack;

/**
 * The receive side of a call's audio: what it plays to AudioTrack, which AEC takes as the echo to
 * cancel, and when that track last started.
 */
public class AudioOutput
{
    public AudioTrack track;
    public long lastStartTime, lastRestartTime;
}
