package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * The transport to one kind of reader: open and close it, send it commands, update its firmware,
 * inject its keys and calibrate its audio link.
 */
public interface CommunicationAdapterInterface {
    boolean cancelExecute();

    void cancelFirmwareUpdate();

    void cancelOpen();

    void close(String msg, ConnectionCallback connectionCallback);

    void execute(Command command, String commandString, int timeout, CommandCallback callback);

    CommunicationType getActiveCommunicationType();

    boolean isConnected();

    void open(DeviceConnectionInfo info, ConnectionCallback connectionCallback);

    void setContext(Context context);

    void startCalibration(CalibrationListener calibrationListener);

    void stopCalibration();

    void triggerRki(String commandString, DeviceConnectionInfo info, CommandCallback callback);

    void updateFirmware(String commandString, DeviceConnectionInfo info, CommandCallback callback, ConnectionCallback connectionCallback);
}
