package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.FirmwareInfo;

/**
 * Takes the answer to check firmware update, on the main thread (ResponseDelegate).
 */
public interface CheckFirmwareUpdateCallback {
    void done(Integer result, FirmwareUpdateAction action, FirmwareInfo firmwareInfo);
}
