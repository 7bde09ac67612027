package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to configure beep, on the main thread (ResponseDelegate).
 */
public interface ConfigureBeepCallback {
    void done(Integer result);
}
