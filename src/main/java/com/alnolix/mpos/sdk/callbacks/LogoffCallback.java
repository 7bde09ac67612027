package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to logoff, on the main thread (ResponseDelegate).
 */
public interface LogoffCallback {
    void done(Integer result);
}
