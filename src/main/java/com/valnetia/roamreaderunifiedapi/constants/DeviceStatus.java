package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The outcome of opening a reader.
 */
public enum DeviceStatus {
    OPEN_DEVICE_SUCCESS, OPEN_DEVICE_FAILED, UNKNOWN;

    /** The reader SDK's open status: 0 is an open reader, any other value a failed open. */
    public static DeviceStatus getReaderState(int status) {
        return status == 0 ? OPEN_DEVICE_SUCCESS : OPEN_DEVICE_FAILED;
    }
}
