package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Takes part in pairing a reader by its LED sequence; the payment SDK hands it to its native side.
 */
public interface LedPairingCallback {
}
