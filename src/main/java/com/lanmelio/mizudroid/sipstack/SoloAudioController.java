/*
 * Tracks one soloed audio stream and, only when the SDK version is below 23, asks AudioManager to
 * solo or unsolo it; on newer versions only the flag changes. The flag makes repeated enable or
 * disable calls no-ops, and setAudioManager must run before either call on older versions.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public final class SoloAudioController extends AudioControl {
    public boolean streamSoloActive = false;
    public int soloStream = 0;
    public AudioManager audioManager;

    @Override
    public final void setAudioManager(SipEngine sipEngine, AudioManager audioManager){
        this.audioManager = audioManager;
    }

    @Override
    public final void disableSolo() {
        if (streamSoloActive) {
            if (SipEngine.sdkVersion < 23) {
                audioManager.setStreamSolo(soloStream,false);
            }

            streamSoloActive = false;
        }
    }

    @Override
    public final void enableSolo(int stream) {
        if (!streamSoloActive) {
            soloStream = stream;
            if (SipEngine.sdkVersion < 23) {
                audioManager.setStreamSolo(stream,true);
            }

            streamSoloActive = true;
        }
    }

}
