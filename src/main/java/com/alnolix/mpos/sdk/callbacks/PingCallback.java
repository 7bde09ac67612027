package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to ping, on the main thread (ResponseDelegate).
 */
public interface PingCallback {
    void done(Integer result);
}
