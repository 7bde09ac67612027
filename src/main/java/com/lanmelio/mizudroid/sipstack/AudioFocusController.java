/*
 * Takes and releases transient audio focus for a call, and solos the call stream on API levels
 * below 23. enableSolo and disableSolo are guarded by focusHeld, so a repeated call does nothing
 * until the opposite call runs. setAudioManager must come first because both methods use
 * audioManager, but each platform step sits in its own try so one failure does not skip the rest.
 * The same focusListener is passed to both the request and the abandon call, so the platform can
 * match them.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.ComponentName;
import android.media.AudioManager;

public final class AudioFocusController extends AudioControl {
    /**
     * True between enableSolo and disableSolo; it is set even when every platform call inside
     * enableSolo failed.
     */
    public boolean focusHeld = false;
    public AudioManager audioManager;
    public SipEngine client = null;
    /**
     * Stream type from the last enableSolo, kept so disableSolo unsolos the same stream.
     */
    public int streamType = 0;
    public final AudioFocusListener focusListener = new AudioFocusListener(this);

    @Override
    public final void setAudioManager(SipEngine client, AudioManager audioManager) {
        this.client = client;
        this.audioManager = audioManager;
    }

    @Override
    public final void disableSolo() {
        if (focusHeld) {
            try {
                audioManager.unregisterMediaButtonEventReceiver((ComponentName) null);
            } catch (Exception e1) {
            }

            try {
                // Solo is only applied below API 23, so it is only undone there too.
                if (SipEngine.sdkVersion < 23) {
                    audioManager.setStreamSolo(streamType, false);
                }
            } catch (Exception e1) {
            }

            try {
                audioManager.abandonAudioFocus(focusListener);
            } catch (Exception e1) {
            }

            try {
                focusHeld = false;
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public final void enableSolo(int strmType) {
        if (!focusHeld) {
            if(client!=null) client.log(5,"EVENT,set audio focus 8",false);

            try {
                audioManager.registerMediaButtonEventReceiver((ComponentName) null);
            } catch (Exception e1) {
            }

            try {
                streamType = strmType;//backup
                if (SipEngine.sdkVersion < 23) {
                    audioManager.setStreamSolo(strmType, true);
                }
            } catch (Exception e1) {
            }

            try {
                // Transient gain with the caller's stream type; abandoned later with this same
                // listener object.
                audioManager.requestAudioFocus(focusListener, strmType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            } catch (Exception e1) {
            }

            focusHeld = true;
        }
    }
}
