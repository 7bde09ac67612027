package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.FirmwarePackageInfo;

/**
 * Takes the answer to get firmware package info, on the main thread (ResponseDelegate).
 */
public interface GetFirmwarePackageInfoCallback {
    void done(Integer result, FirmwarePackageInfo firmwarePackageInfo);
}
