package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Told once the reader is released.
 */
public interface ReleaseHandler {
    void done();
}
