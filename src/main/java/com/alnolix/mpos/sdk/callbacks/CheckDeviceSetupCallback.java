package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to check device setup, on the main thread (ResponseDelegate).
 */
public interface CheckDeviceSetupCallback {
    void done(Integer result, Boolean isSetupRequired);
}
