/*
 * Receives audio focus changes for an AudioFocusController and only logs a level-5 event through
 * the controller's engine; the focus value is ignored and no state changes.
 */
package com.lanmelio.mizudroid.sipstack;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusController controller;

    public AudioFocusListener(AudioFocusController controller) {
        this.controller = controller;
    }

    @Override
    public final void onAudioFocusChange(int focus) {
        try {
            SipEngine client = controller.client;
            if (client != null) {
                client.log(5, "EVENT, Focus changed", false);
            }
        }catch (Exception e1) {}
    }
}
