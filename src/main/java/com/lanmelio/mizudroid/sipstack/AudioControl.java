/*
 * Picks one audio-focus strategy by platform API level and keeps it as a lazily created shared
 * singleton. Callers then give it the engine and AudioManager, and switch exclusive call audio on
 * and off with enableSolo and disableSolo.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public abstract class AudioControl {
    public static AudioControl instance = null;

    public static AudioControl getInstance() {
        if(instance==null) {
            // API 26 and up gets AudioFocusHandler, 8 to 25 gets AudioFocusController, and
            // anything lower gets SoloAudioController; for example, level 23 yields
            // AudioFocusController.
            if(SipEngine.getSdkVersion()>=26)
                instance = new AudioFocusHandler();
            else if(SipEngine.getSdkVersion()>=8)
                instance = new AudioFocusController();
            else
                instance = new SoloAudioController();
        }
        return instance;
    }

    public abstract void setAudioManager(SipEngine client, AudioManager audioManager);

    public abstract void disableSolo();

    public abstract void enableSolo(int streamType);
}
