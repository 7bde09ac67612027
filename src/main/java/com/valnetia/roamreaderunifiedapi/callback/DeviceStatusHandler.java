package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when the reader connects, disconnects or fails.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
