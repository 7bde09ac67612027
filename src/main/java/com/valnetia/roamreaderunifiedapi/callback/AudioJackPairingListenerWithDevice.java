package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Follows pairing a reader over the audio jack; the payment SDK hands it to its native side.
 */
public interface AudioJackPairingListenerWithDevice {
}
