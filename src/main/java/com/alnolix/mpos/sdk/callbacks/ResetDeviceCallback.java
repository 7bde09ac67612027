package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to reset device, on the main thread (ResponseDelegate).
 */
public interface ResetDeviceCallback {
    void done(Integer result);
}
