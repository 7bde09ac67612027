package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to device setup, on the main thread (ResponseDelegate).
 */
public interface DeviceSetupCallback {
    void done(Integer result);
}
