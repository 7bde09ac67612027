package com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors;

import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;

/**
 * Opens the USB reader in its HID mode, the one for firmware downloads and key injection.
 */
public class USBHIDConnectionBehavior {
    public void connect(LandiCommunicationAdapter adapter, DeviceConnectionInfo info, ConnectionCallback callback) {
        adapter.open(new DeviceConnectionInfo(CommunicationType.UsbHid, info.getDevice(), info.getCalibrationParameters(),
                info.getBluetoothConnectionTimeout()), callback);
    }
}
