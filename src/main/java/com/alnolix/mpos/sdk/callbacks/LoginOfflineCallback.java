package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to login offline, on the main thread (ResponseDelegate).
 */
public interface LoginOfflineCallback {
    void done(Integer result);
}
