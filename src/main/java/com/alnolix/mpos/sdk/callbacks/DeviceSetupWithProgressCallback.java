package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to device setup with progress, on the main thread (ResponseDelegate).
 */
public interface DeviceSetupWithProgressCallback {
    void setupProgress(int progressCode, int progress);

    void done(Integer result);
}
