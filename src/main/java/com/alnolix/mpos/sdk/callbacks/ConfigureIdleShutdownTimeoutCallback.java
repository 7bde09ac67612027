package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to configure idle shutdown timeout, on the main thread (ResponseDelegate).
 */
public interface ConfigureIdleShutdownTimeoutCallback {
    void done(Integer result);
}
