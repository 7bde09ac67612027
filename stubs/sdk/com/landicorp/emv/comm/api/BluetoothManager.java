/*
 * STAND-IN for the Landi reader SDK's Bluetooth manager (the SDK can't be had).
 */
package com.landicorp.emv.comm.api;

public class BluetoothManager extends CommunicationManagerBase {
    int openingBreakTimeout;

    BluetoothManager() {
        super(DeviceCommunicationChannel.BLUETOOTH);
    }

    public void setOpeningBreakTimeout(int timeout) {
        openingBreakTimeout = timeout;
    }
}
