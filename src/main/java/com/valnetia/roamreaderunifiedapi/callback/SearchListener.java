package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Receives the readers a device search finds; the payment SDK hands it to its native side.
 */
public interface SearchListener {
}
