package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to show home screen, on the main thread (ResponseDelegate).
 */
public interface ShowHomeScreenCallback {
    void done(Integer result);
}
