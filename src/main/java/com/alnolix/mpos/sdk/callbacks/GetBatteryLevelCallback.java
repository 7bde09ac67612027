package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to get battery level, on the main thread (ResponseDelegate).
 */
public interface GetBatteryLevelCallback {
    void done(Integer result, Integer batteryLevel);
}
