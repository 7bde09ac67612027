package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to display text, on the main thread (ResponseDelegate).
 */
public interface DisplayTextCallback {
    void done(Integer result);
}
