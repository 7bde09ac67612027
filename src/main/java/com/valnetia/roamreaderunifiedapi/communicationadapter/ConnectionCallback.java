package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;

/**
 * Follows a reader connection: opened, failed to open, closed.
 */
public interface ConnectionCallback {
    void onClose(String msg);

    void onOpenSuccess();

    void onOpenError(DeviceStatus ds);
}
