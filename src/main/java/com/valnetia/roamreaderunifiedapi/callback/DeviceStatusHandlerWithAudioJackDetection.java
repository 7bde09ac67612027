package com.valnetia.roamreaderunifiedapi.callback;

/**
 * A DeviceStatusHandler that is also told when audio jack detection starts and stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
    void onDetectionStarted();

    void onDetectionStopped();
}
