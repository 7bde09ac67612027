package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told when a reader is turned on through the audio jack; the payment SDK hands it to its native
 * side.
 */
public interface TurnOnDeviceCallback {
}
