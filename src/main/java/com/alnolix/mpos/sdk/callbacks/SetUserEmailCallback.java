package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to set user email, on the main thread (ResponseDelegate).
 */
public interface SetUserEmailCallback {
    void done(Integer result);
}
