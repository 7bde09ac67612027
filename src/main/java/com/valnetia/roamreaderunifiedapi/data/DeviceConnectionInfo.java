/*
 * Carries the settings that an adapter's open, updateFirmware and triggerRki take as one value;
 * all four fields are final and set only in the constructor, so an instance never changes once
 * built.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;

/**
 * How to open a reader: its link, the device, the audio jack calibration if any, and the
 * Bluetooth open timeout.
 */
public class DeviceConnectionInfo {
    private final CommunicationType communicationChannel;
    private final Device device;
    private final CalibrationParameters calibrationParameters;
    /**
     * The unit is not fixed here; the value is passed through as given, with no range or zero
     * check.
     */
    private final int bluetoothConnectionTimeout;

    /**
     * Stores each argument as given, null included, without copying or checking it.
     */
    public DeviceConnectionInfo(CommunicationType communicationChannel, Device device, CalibrationParameters calibrationParameters, int bluetoothConnectionTimeout) {
        this.communicationChannel = communicationChannel;
        this.device = device;
        this.calibrationParameters = calibrationParameters;
        this.bluetoothConnectionTimeout = bluetoothConnectionTimeout;
    }

    public CommunicationType getCommunicationChannel() {
        return communicationChannel;
    }

    public Device getDevice() {
        return device;
    }

    public CalibrationParameters getCalibrationParameters() {
        return calibrationParameters;
    }

    public int getBluetoothConnectionTimeout() {
        return bluetoothConnectionTimeout;
    }
}
