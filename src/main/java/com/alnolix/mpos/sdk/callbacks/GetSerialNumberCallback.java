package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to get serial number, on the main thread (ResponseDelegate).
 */
public interface GetSerialNumberCallback {
    void done(Integer result, String serialNumber);
}
