package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to get battery level with charging status, on the main thread (ResponseDelegate).
 */
public interface GetBatteryLevelWithChargingStatusCallback {
    void done(Integer result, Boolean isCharging, Integer batteryLevel);
}
