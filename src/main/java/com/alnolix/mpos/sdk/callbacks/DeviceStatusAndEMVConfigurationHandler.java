package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

/**
 * DeviceStatusAndEMVConfigurationHandler - an extension of DeviceStatusHandlerWithAudioJackDetection that provides support for device configuration and
 * receiving feedback to user action requests.
 * 
 * "performSetup()" and "performFirmwareUpdate()" give the implementing class the chance to decide, through the supplied
 * UserActionResponseCallback, whether the operation may continue.
 * 
 */
public interface DeviceStatusAndEMVConfigurationHandler extends DeviceStatusHandlerWithAudioJackDetection {
    /**
     * Called when the device has been configured.
     * 
     * @param resultCode an integer value representing the status or result code returned by the API.
     * @param capabilities the capabilities stored on the device.
     */
    public void onConfigured(Integer resultCode, Capabilities capabilities);
    
    /**
     * Called by the API to provide user feedback as to the operation in progress.
     * 
     * @param progressCode an integer value representing the progress result code returned by the API.
     * @param progressMsg a string value representing additional information about the progress returned by the API.
     */
    public void onProgress(Integer progressCode, String progressMsg);
    
    /**
     * Called to allow the implementing class to determine if a firmware update operation is allowed to
     * continue at the current point.
     *
     * @param firmwareUpdateAction a record that contains a set of information about the firmware update process.
     * @param callback a callback object where "canContinue()" should be called indicating if the firmware update process can continue.
     */
    public void performFirmwareUpdate(final FirmwareUpdateAction firmwareUpdateAction, final UserActionResponseCallback callback);
    
    /**
     * Called to allow the implementing class to determine if the device setup process should be allowed to continue
     * at the current point.
     *
     * @param callback a callback object where "canContinue()" should be called indicating if the device setup process can continue.
     */
    public void performSetup(final UserActionResponseCallback callback);
}
