/*
 * Bridges the vendor's CommunicationManagerBase (audio jack, Bluetooth, USB HID and USB TLV
 * channels) to the CommunicationAdapterInterface the rest of the API calls. One manager field
 * holds the current connection: open sets it through getInstance for the requested channel,
 * execute sends hex command strings through exchangeData, and close releases and clears it. Most
 * work is handed to Runner.getInstance().run, and results come back through inner callback classes
 * that turn vendor integers and response bytes into Command, ErrorCode, ProgressMessage and
 * CalibrationResult values. Key injection and firmware update reopen a USB_TLV connection as
 * USB_HID for the job, and some paths switch back to USB_TLV afterwards, so the manager and its
 * channel can change while they run. Failed firmware downloads are retried up to retryCount times
 * by re-enabling firmware update mode first.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

/**
 * Stateful adapter: every method reads or replaces the single communicationManager field, so calls
 * from several threads share one connection.
 */
public class LandiCommunicationAdapter implements CommunicationAdapterInterface {

    private static final String TAG = LandiCommunicationAdapter.class.getSimpleName();
    /**
     * Null until open runs and again after close; most methods check it, and getChannel reports
     * AUDIOJACK whenever it is null.
     */
    private CommunicationManagerBase communicationManager;
    /**
     * Passed to every getInstance call in open and calibration; it stays null until setContext is
     * called.
     */
    private Context context;
    /**
     * Copied into each retry callback when updateFirmware builds it; with the default 0 the first
     * download error is reported at once, because attempts (0) already equals maxRetries (0).
     */
    private int retryCount;

    /**
     * Used only for USB_HID downloads; one shared instance lets cancelFirmwareUpdate reach a
     * download started by downloadFirmware or by a USB retry.
     */
    private download downloader = new download();

    /**
     * Returns true whenever a manager exists and cancelExchange was called, whether or not an
     * exchange was running; if the manager then reports CANCEL_EXCHANGE_SUCCESS,
     * LandiCommandCallback drops it without telling the caller.
     */
    @Override
    public boolean cancelExecute() {
        boolean success = false;
        if (communicationManager != null) {
            success = true;
            communicationManager.cancelExchange();
        }
        return success;
    }

    /**
     * With no manager, getChannel returns AUDIOJACK, so the first branch runs and its null check
     * makes the call a no-op.
     */
    @Override
    public void cancelFirmwareUpdate() {
        // The cancel goes to whichever downloader downloadFirmware picked: USB_HID downloads run
        // in the shared download object, the others in the manager.
        if (getChannel() != CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
            if (communicationManager != null) {
                communicationManager.cancelDownload();
            }
        } else {
            downloader.cancelDownload();
        }
    }

    /**
     * Does nothing if open has not yet assigned the manager; open assigns it inside its Runner
     * task, so a cancel issued before that task runs has no effect.
     */
    @Override
    public void cancelOpen() {
        if (communicationManager != null) {
            communicationManager.breakOpenProcess();
        }
    }

    /**
     * Runs on Runner; onClose is called even when no manager existed, so callers always get the
     * close notification.
     */
    @Override
    public void close(String msg, ConnectionCallback connectionCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (communicationManager != null) {
                    communicationManager.closeDevice();
                    // The audio jack manager is kept after closeDevice because the next block
                    // still has to cast it to release audio resources.
                    if (getChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                        communicationManager = null;
                    }
                }
                // Once the field has been cleared, getChannel falls back to AUDIOJACK, so this
                // test alone passes for every closed channel; the inner null check is what keeps
                // the already cleared non-audio managers out.
                if (getChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                    if (communicationManager != null) {
                        try {
                            ((AudioJackManager) communicationManager).closeAudioResource();
                        } catch (Exception e) {
                            // A failure while releasing audio resources is only logged; the field
                            // is still cleared next, so the adapter ends up closed either way.
                            LogUtils.write(TAG, e);
                        }
                        communicationManager = null;
                    }
                }
                if (connectionCallback != null) {
                    connectionCallback.onClose(msg);
                }
            }
        });

    }

    /**
     * The connection check, parsing and send all happen inside the Runner task, so the state at
     * run time counts, not at call time; every outcome reaches the caller through the callback.
     */
    @Override
    public void execute(final Command command, final String commandString, final int timeout, final CommandCallback callback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (communicationManager != null && communicationManager.isConnected()) {
                    // Spaces are removed before hex parsing, so "01 02 0A" becomes "01020A" and
                    // yields three bytes; a null or empty list is reported as InvalidParameters.
                    List<Byte> commandByteList = ByteUtils.hexString2ByteArrayList(commandString.replaceAll(" ", ""));
                    if (commandByteList != null && commandByteList.size() > 0) {
                        LogUtils.write(TAG, "Sent command");
                        // A non-zero status means the exchange did not start and the
                        // LandiCommandCallback will not be used; -2 maps to CardReaderNotConnected
                        // and every other non-zero value to CardReaderBusy, preceded by a
                        // DeviceBusy progress message.
                        int status = communicationManager.exchangeData(commandByteList, timeout, new LandiCommandCallback(command, commandString, callback));
                        switch (status) {
                            case -4:
                            case -3:
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                            case -2:
                                callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                                break;
                            case -1:
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                            case 0:
                                // exchange started, the result arrives through the callback
                                break;
                            default:
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                        }
                    } else {
                        callback.onError(command, ErrorCode.InvalidParameters, "", null);
                    }
                } else {
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                }
            }
        });
    }

    /**
     * Reports UNKNOWN unless the manager exists and is connected, so a manager left by a failed
     * open still yields UNKNOWN.
     */
    @Override
    public CommunicationType getActiveCommunicationType() {
        CommunicationType type = CommunicationType.UNKNOWN;
        if (communicationManager != null && communicationManager.isConnected()) {
            type = LandiHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
        }
        return type;
    }

    @Override
    public boolean isConnected() {
        return communicationManager != null && communicationManager.isConnected();
    }

    /**
     * The whole open runs on Runner; the result arrives through onOpenSuccess or onOpenError, and
     * later asynchronous errors go through the LandiConnectionCallback wrapper around the same
     * callback.
     */
    @Override
    public void open(final DeviceConnectionInfo info, final ConnectionCallback connectionCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                CommunicationManagerBase.DeviceCommunicationChannel channel = LandiHelper.getDeviceCommunicationChannel(info.getCommunicationChannel());

                // The field is replaced before the open result is known, so after a failed open
                // the manager is still set and getChannel reports its channel.
                communicationManager = CommunicationManagerBase.getInstance(channel, context);
                Device device = info.getDevice();
                CalibrationParameters calibrationParameters = info.getCalibrationParameters();

                // With no Device in the info, a null identifier is passed to openDevice.
                String deviceId = null;
                if (null != device) {
                    deviceId = device.getIdentifier();
                }

                DeviceStatus ds;
                // Only Bluetooth has an opening break timeout; it is set before openDevice is
                // called so it applies to this open.
                if (channel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
                    BluetoothManager bm = ((BluetoothManager) communicationManager);
                    bm.setOpeningBreakTimeout(info.getBluetoothConnectionTimeout());
                }

                // Choosing the overload: when the info carries calibration parameters they go to
                // openDevice; otherwise the plain overload is used, both in duplex mode.
                if (null == calibrationParameters)
                    ds = DeviceStatus.getReaderState(communicationManager.openDevice(deviceId, new LandiConnectionCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                else {
                    ds = DeviceStatus.getReaderState(communicationManager.openDevice(deviceId, calibrationParameters.getParams(), new LandiConnectionCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                }

                LogUtils.write(TAG, "openDevice::deviceStatus::" + ds.toString());


                // Only OPEN_DEVICE_SUCCESS counts as success; every other DeviceStatus value goes
                // to onOpenError unchanged.
                switch (ds) {
                    case OPEN_DEVICE_SUCCESS:
                        if (connectionCallback != null)
                            connectionCallback.onOpenSuccess();
                        break;
                    default:
                        if (connectionCallback != null)
                            connectionCallback.onOpenError(ds);
                        break;
                }
            }
        });
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Takes effect only for firmware updates started after this call, since each retry callback
     * copies the value when it is built.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Calibration always uses the audio jack manager from getInstance, independent of the open
     * connection, and never stores it in the field.
     */
    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
        CommunicationManagerBase cm = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
        cm.calibrateCommParameter("", new CalibrationCallbackAdapter(calibrationListener));
    }

    @Override
    public void stopCalibration() {
        // Fetches the audio jack manager from getInstance again instead of keeping a reference
        // from startCalibration.
        CommunicationManagerBase cm = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
        cm.stopCalibrate();
    }

    /**
     * Needs a manager from an earlier open, otherwise ReaderNotInitialized is reported; the
     * channel given to runRki is read after any reconnect, so it is the channel the injection
     * actually uses.
     */
    @Override
    public void triggerRki(final String commandString, final DeviceConnectionInfo info, final CommandCallback callback) {
        if (communicationManager != null) {
            // Logs UNKNOWN when the manager exists but is not connected.
            LogUtils.write(TAG, "Triggering RKI via " + getActiveCommunicationType());
            // RKI runs over USB_HID, so a USB_TLV connection is reopened first
            if (getChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                LogUtils.write(TAG, "Opening USB_HID connection");
                // This adapter is passed to the connect behavior; a failed reopen ends the request
                // with CardReaderNotConnected and no injection runs.
                new USBHIDConnectionBehavior().connect(this, info, new ConnectionCallback() {
                    @Override
                    public void onClose(String msg) {
                        LogUtils.write(TAG, "triggerRki()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Starting RKI");
                        // getChannel is read inside the callback, after the reconnect, so runRki
                        // sees the new channel and switches back to USB_TLV when it finishes.
                        runRki(commandString, getChannel(), info, callback);
                    }

                    @Override
                    public void onOpenError(DeviceStatus ds) {
                        LogUtils.write(TAG, "triggerRki()::onOpenError");
                        callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                runRki(commandString, getChannel(), info, callback);
            }
        } else {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    /**
     * Needs a manager from an earlier open, otherwise ReaderNotInitialized is reported;
     * commandString is used as the firmware file path.
     */
    @Override
    public void updateFirmware(final String commandString, final DeviceConnectionInfo info, final CommandCallback callback, ConnectionCallback connectionCallback) {
        if (communicationManager != null) {
            LogUtils.write(TAG, "Updating firmware via " + getActiveCommunicationType());
            // firmware download runs over USB_HID, so a USB_TLV connection is reopened first
            if (getChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();
                LogUtils.write(TAG, "Opening USB_HID connection");
                // The USB path gets a UsbFirmwareRetryCallback carrying the connection info, since
                // its retries must close and reopen connections.
                new USBHIDConnectionBehavior().connect(this, info, new ConnectionCallback() {
                    @Override
                    public void onClose(String msg) {
                        LogUtils.write(TAG, "updateFirmware()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
                        downloadFirmware(getChannel(),
                                commandString,
                                new UsbFirmwareRetryCallback(commandString,
                                        info,
                                        retryCount,
                                        callback,
                                        connectionCallback));
                    }

                    @Override
                    public void onOpenError(DeviceStatus ds) {
                        LogUtils.write(TAG, "updateFirmware()::onOpenError");
                        // A failed reopen ends the update with CardReaderNotConnected before any
                        // download starts.
                        callback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                // Other channels use FirmwareRetryCallback, which retries over the same connection
                // without reconnecting.
                downloadFirmware(getChannel(),
                        commandString,
                        new FirmwareRetryCallback(commandString,
                                retryCount,
                                callback,
                                connectionCallback)
                );
            }
        } else {
            callback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    /**
     * Falls back to AUDIOJACK when there is no manager, so a comparison with AUDIOJACK alone
     * cannot tell a closed adapter from an audio jack connection.
     */
    private CommunicationManagerBase.DeviceCommunicationChannel getChannel() {
        return (communicationManager != null) ? communicationManager.getDeviceCommunicationChannel() : CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }

    /**
     * The channel is captured by the caller, while communicationManager is read when the task
     * runs; USB_HID downloads go through the shared downloader, every other channel through the
     * manager's own downLoad.
     */
    private void downloadFirmware(final CommunicationManagerBase.DeviceCommunicationChannel channel, final String filePath, final LandiDownloadCallback landiDownloadCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    downloader.downLoad(communicationManager, filePath, landiDownloadCallback, true);
                } else {
                    communicationManager.downLoad(filePath, landiDownloadCallback);
                }
            }
        });
    }

    /**
     * A return code of 0 from InjectionJob means success; any other byte is reported as
     * TriggerRkiFailed with the code formatted as hex, for example 5 gives "0x05 " and -1 gives
     * "0xFF ", trailing space included.
     */
    private void runRki(final String commandString, final CommunicationManagerBase.DeviceCommunicationChannel channel, final DeviceConnectionInfo info, final CommandCallback callback) {
        // Created on the calling thread and used only inside the Runner task below.
        RKMSInjection rmsRemoteCommTest = new RKMSInjection();
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                byte rc = rmsRemoteCommTest.InjectionJob(communicationManager, commandString, null);
                // Any USB_HID injection, including one started on a direct HID connection, ends
                // with a switch to USB_TLV; the result is reported only after that reopen
                // succeeds.
                if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    LogUtils.write(TAG, "Closing USB_HID connection");
                    communicationManager.closeDevice();
                    LogUtils.write(TAG, "Opening USB_TLV connection");
                    new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, info, new ConnectionCallback() {
                        @Override
                        public void onClose(String msg) {
                            LogUtils.write(TAG, "triggerRki()::onClose");
                        }

                        @Override
                        public void onOpenError(DeviceStatus ds) {
                            LogUtils.write(TAG, "triggerRki()::onOpenError::Finished RKI, reopen in TLV error");
                            // If the reopen fails, the injection result code is not reported; the
                            // caller only gets CardReaderNotConnected.
                            callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                        }

                        @Override
                        public void onOpenSuccess() {
                            LogUtils.write(TAG, "triggerRki()::onOpenSuccess::Finished RKI, reopen in TLV success");
                            if (rc == 0) {
                                callback.onSuccess(Command.TriggerRki, null);
                            } else {
                                LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", rc));
                                callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", rc), null);
                            }
                        }
                    });
                } else {
                    // Other channels keep their connection and report the result straight away.
                    if (rc == 0) {
                        callback.onSuccess(Command.TriggerRki, null);
                    } else {
                        LogUtils.write(TAG, "RKI failed with error::" + String.format("0x%02X ", rc));
                        callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, String.format("0x%02X ", rc), null);
                    }
                }
            }
        });
    }

    /**
     * Built fresh for each execute call and bound to that command, so every reply, progress or
     * error is reported under the command that was sent.
     */
    public class LandiCommandCallback implements CommunicationCallBack {
        private final Command command;
        private final String hexCommand;
        private final CommandCallback callback;

        public LandiCommandCallback(Command command, String hexCommand, CommandCallback callback) {
            this.command = command;
            this.hexCommand = hexCommand;
            this.callback = callback;
        }

        /**
         * The vendor code is mapped with ErrorCode.getEnum; a successful cancel returns without
         * calling the caller, and the listed codes are collapsed into one error the caller already
         * handles.
         */
        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "LandiCommandCallback::onError::msgInt::" + msgInt + "::msg::" + msg);
            ErrorCode errorCode = ErrorCode.getEnum(msgInt);
            // disconnect-like errors are reported as CardReaderNotConnected
            if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
                return;
            } else if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == errorCode || (
                    ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode ||
                            ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode ||
                            ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
            ) ||
                    ErrorCode.DEVICE_NOT_DETECTED == errorCode || (
                    ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode && msg.equals("usb device unpluged"))) {
                errorCode = ErrorCode.CardReaderNotConnected;
            }
            callback.onError(command, errorCode, msg, null);
        }

        /**
         * Progress bytes are turned into a hex string, looked up as a ProgressMessage, and the raw
         * hex is passed along as the description.
         */
        @Override
        public void onProgress(byte[] b) {
            String msg = ByteUtils.byteArray2HexString(b);
            ProgressMessage pm = LandiHelper.getProgressMessage(msg);
            LogUtils.write(TAG, "LandiCommandCallback::onProgress::" + msg + "::" + pm);
            callback.onProgress(command, pm, msg);
        }

        /**
         * LED sequence commands skip response parsing and return the raw bytes; every other reply
         * is parsed by LandiResponse.
         */
        @Override
        public void onReceive(byte[] bytes) {
            LogUtils.write(TAG, "LandiCommandCallback::onReceive::command::" + command + "::data::" + ByteUtils.byteArray2HexString(bytes));
            if (command == Command.InternalUseOnly_StartLedSequence ||
                    command == Command.InternalUseOnly_RestartLedSequence ||
                    command == Command.InternalUseOnly_CancelLedSequence ||
                    command == Command.InternalUseOnly_ConfirmLedSequence) {
                callback.onSuccess(command, bytes);
                return;
            }
            try {
                LandiResponse lr = new LandiResponse(bytes);
                ErrorCode errorCode = lr.getErrorCode();
                ResponseCode responseCode = lr.responseCode();
                // Only Success, Error and Suspended have cases, so any other response code
                // produces no callback.
                switch (responseCode) {
                    case Success:
                        callback.onSuccess(command, lr.getDataBytes());
                        break;
                    case Error:
                        // Failures with CardNotYetValid, RSAKeyNotFound or CardExpired go to
                        // onSuccess with the response data, so callers must look at the data to
                        // tell them apart.
                        if (errorCode == ErrorCode.CardNotYetValid || errorCode == ErrorCode.RSAKeyNotFound || errorCode == ErrorCode.CardExpired) {
                            // these errors are reported as success
                            callback.onSuccess(command, lr.getDataBytes());
                        } else {
                            callback.onError(command, lr.getErrorCode(), "Error Message: " + lr.getResponseCode(), lr.getDataBytes());
                        }
                        break;
                    case Suspended:
                        callback.onSuspended(command);
                        break;
                }
            } catch (Exception e) {
                LogUtils.write(TAG, e);
                callback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
            }

        }

        /**
         * Passes the original command string, spaces included, to onCommandSent.
         */
        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "LandiCommandCallback::onSendOK");
            callback.onCommandSent(command, hexCommand);
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "LandiCommandCallback::onTimeout");
            callback.onCommandTimeout(command, "Timeout exceeded");
        }
    }


    /**
     * Stays attached to the manager after open returns, so it handles errors for the life of the
     * connection, not just during opening.
     */
    public class LandiConnectionCallback implements CommunicationCallBack {
        private ConnectionCallback connectionCallback;

        public LandiConnectionCallback(ConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onError(int msgInt, String msg) {
            LogUtils.write(TAG, "LandiConnectionCallback::onError::" + ErrorCode.getEnum(msgInt) + "::message::" + msg);
            // On non-Bluetooth channels every error closes the connection; on Bluetooth only the
            // code 20 does, so other Bluetooth errors are logged and the connection stays open.
            if (msgInt == 20 || getChannel() != CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH)
                close(msg, connectionCallback);
        }

        @Override
        public void onProgress(byte[] bytes) {
            String msg = ByteUtils.byteArray2HexString(bytes);
            LogUtils.write(TAG, "LandiConnectionCallback::onProgress::" + msg);
        }

        /**
         * Replies arriving on the connection callback are only parsed for logging; parse failures
         * are logged and swallowed.
         */
        @Override
        public void onReceive(byte[] bytes) {
            try {
                LandiResponse response = new LandiResponse(bytes);
                if (response.responseCode() == ResponseCode.Success) {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + response.getData());
                } else {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + response.getResponseCode());

                }
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "LandiConnectionCallback::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(TAG, "LandiConnectionCallback::onTimeout::");
        }
    }

    /**
     * Forwards calibration events from the vendor to the API listener, converting the completion
     * code and parameter object on the way.
     */
    public class CalibrationCallbackAdapter implements CalibrateParamCallback {

        private final CalibrationListener listener;

        public CalibrationCallbackAdapter(CalibrationListener calibrationListener) {
            listener = calibrationListener;
        }

        /**
         * 0 maps to Succeeded, -1 to Failed, -2 to Interrupted, and any other value such as 3 also
         * to Failed.
         */
        private CalibrationResult toCalibrationResult(int i) {

            switch (i) {
                case -2:
                    return CalibrationResult.Interrupted;
                case -1:
                    return CalibrationResult.Failed;
                case 0:
                    return CalibrationResult.Succeeded;
            }

            return CalibrationResult.Failed;
        }

        @Override
        public void onComplete(int i, CommParameter commParameter) {
            // The vendor CommParameter is wrapped in CalibrationParameters, the same type open
            // reads from DeviceConnectionInfo.
            CalibrationParameters params = new CalibrationParameters(commParameter);
            listener.onComplete(toCalibrationResult(i), params);
        }

        @Override
        public void onInformation(String s) {
            listener.onInformation(s);
        }

        @Override
        public void onProgress(double v) {
            listener.onProgress(v);
        }
    }

    /**
     * Base download callback; commandCallback is public so the retry subclasses and their inner
     * callbacks can report through it directly.
     */
    public class LandiDownloadCallback implements DownloadCallback {
        public CommandCallback commandCallback;
        private ConnectionCallback connectionCallback;

        public LandiDownloadCallback(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            this.commandCallback = commandCallback;
            this.connectionCallback = connectionCallback;
        }

        /**
         * A finished download reports success and then onClose with a null message on the
         * connection callback.
         */
        @Override
        public void onDownloadComplete() {
            LogUtils.writeInfo(TAG, "LandiDownloadCallback::onDownloadComplete");
            commandCallback.onSuccess(Command.UpdateFirmware, null);
            connectionCallback.onClose(null);
        }

        @Override
        public void onDownloadError(int msgInterger) {
            LogUtils.writeError(TAG, "LandiDownloadCallback::onDownloadError::" + msgInterger);
            ErrorCode errorCode;
            // Each known negative code maps to its own ErrorCode; any other value, such as -16,
            // maps to DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (msgInterger) {
                case -11:
                    // the connection is reported as closed as well
                    errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    connectionCallback.onClose(null);
                    break;
                case -10:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -14:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                case -9:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -8:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -7:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -6:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -5:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -4:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -3:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -2:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -1:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -12:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                default:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            }
            // Every download error, mapped or not, ends in one onError for UpdateFirmware with no
            // message or data.
            commandCallback.onError(Command.UpdateFirmware, errorCode, null, null);
        }

        @Override
        public void onDownloadProgress(int completedSize, int totalSize) {
            LogUtils.write(TAG, "LandiDownloadCallback::onDownloadProgress::" + completedSize + "/" + totalSize);
            // Progress is reported as "completed/total", for example 512 of 2048 bytes gives
            // "512/2048".
            commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, completedSize + "/" + totalSize);

        }
    }

    /**
     * Retries non-USB downloads over the same connection: each error before the limit sends
     * EnableFirmwareUpdateMode and, on success, starts the download again with this same callback,
     * so the attempt count carries over.
     */
    public class FirmwareRetryCallback extends LandiDownloadCallback {
        private final String TAG = FirmwareRetryCallback.class.getSimpleName();
        private final String filePath;
        private int attempts = 0;
        private int maxRetries;

        public FirmwareRetryCallback(String filePath, Integer maxRetries, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);
            this.filePath = filePath;
            this.maxRetries = maxRetries;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int i) {
            LogUtils.write(TAG, "onDownloadError::" + i);

            // The count is checked before it is increased, so with maxRetries 2 the first two
            // errors retry and the third is reported; -14 is reported at once without retrying.
            if (attempts == maxRetries || i == -14 /* DOWNLOAD_ERROR_SUSPEND_OK */) {
                super.onDownloadError(i);
            } else {
                ++attempts;
                // Each retry is announced as progress, for example "Failed, retry attempt: 1 / 2".
                commandCallback.onProgress(Command.UpdateFirmware,
                        ProgressMessage.UpdatingFirmware,
                        String.format("Failed, retry attempt: %s / %s", attempts, maxRetries));
                LogUtils.write(TAG, String.format("retry firmware update : %s / %s", attempts, maxRetries));
                if (communicationManager == null) {
                    super.onDownloadError(i);
                } else {
                    // The enable command goes through execute with a 10000 ms timeout, so it waits
                    // for the Runner task and needs the connection to be open.
                    execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                        @Override
                        public void onCommandSent(Command command, String hexCommand) {

                        }

                        @Override
                        public void onSuccess(Command command, byte[] resultBytes) {
                            // The retry always uses the manager's own downLoad, not the shared
                            // downloader, and passes this object so later errors keep counting.
                            communicationManager.downLoad(filePath, FirmwareRetryCallback.this);
                        }

                        @Override
                        public void onError(Command command, ErrorCode error, String message, byte[] data) {
                            // Errors from the enable command are reported under its own command,
                            // not UpdateFirmware, and end the retry chain.
                            FirmwareRetryCallback.this.commandCallback.onError(command, error, message, data);
                        }

                        @Override
                        public void onCommandTimeout(Command command, String timeoutInformation) {
                            // Timeouts and progress from the enable command are relabeled as
                            // UpdateFirmware for the caller.
                            FirmwareRetryCallback.this.commandCallback.onCommandTimeout(Command.UpdateFirmware, timeoutInformation);
                        }

                        @Override
                        public void onSuspended(Command command) {
                            FirmwareRetryCallback.this.commandCallback.onSuspended(command);
                        }

                        @Override
                        public void onProgress(Command command, ProgressMessage message, String description) {
                            FirmwareRetryCallback.this.commandCallback.onProgress(Command.UpdateFirmware, message, description);
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadProgress(int i, int i1) {
            super.onDownloadProgress(i, i1);
        }
    }

    /**
     * Retries USB downloads, which run over USB_HID while the enable command needs USB_TLV, so
     * every retry closes and reopens the connection twice; the stored connection info feeds each
     * reconnect.
     */
    public class UsbFirmwareRetryCallback extends LandiDownloadCallback {
        private final String TAG = UsbFirmwareRetryCallback.class.getSimpleName();
        private final String filePath;
        private final DeviceConnectionInfo connectionInfo;
        private int attempts = 0;
        private int maxRetries;

        public UsbFirmwareRetryCallback(String filePath, DeviceConnectionInfo info, Integer maxRetries, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);
            this.filePath = filePath;
            this.connectionInfo = info;
            this.maxRetries = maxRetries;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int i) {
            LogUtils.write(TAG, "onDownloadError::" + i);

            // Same limit as the non-USB retry: with maxRetries 1 the second error ends the update,
            // and -14 ends it at once.
            if (attempts == maxRetries || i == -14 /* DOWNLOAD_ERROR_SUSPEND_OK */) {
                // reopen the USB_TLV channel before reporting the error
                communicationManager.closeDevice();
                // The error is reported right after connect returns, without waiting for the
                // reopen; a failed reopen then adds a second error, CardReaderNotConnected.
                new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String msg) {
                        LogUtils.write(TAG, "onClose, reopen USB_TLV connection");
                    }

                    @Override
                    public void onOpenError(DeviceStatus ds) {
                        LogUtils.write(TAG, "onOpenError, reopen USB_TLV connection");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(TAG, "onOpenSuccess reopen USB_TLV connection");
                    }
                });

                super.onDownloadError(i);
            } else {
                ++attempts;
                // Progress text matches the non-USB retry, for example "Failed, retry attempt: 1 /
                // 3".
                commandCallback.onProgress(Command.UpdateFirmware,
                        ProgressMessage.UpdatingFirmware,
                        String.format("Failed, retry attempt: %s / %s", attempts, maxRetries));
                LogUtils.write(TAG, String.format("retry firmware update : %s / %s", attempts, maxRetries));
                if (communicationManager == null) {
                    super.onDownloadError(i);
                } else {
                    LogUtils.write(TAG, "Closing USB_HID connection");
                    // The HID connection is closed first because the enable command below is sent
                    // over USB_TLV.
                    communicationManager.closeDevice();
                    LogUtils.write(TAG, "Opening USB_TLV connection");

                    // enable firmware update mode over USB_TLV, then download again over USB_HID
                    new USBTLVConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                        @Override
                        public void onClose(String msg) {
                            LogUtils.write(TAG, "onClose, reopen USB_TLV connection");
                        }

                        @Override
                        public void onOpenError(DeviceStatus ds) {
                            LogUtils.write(TAG, "onOpenError, reopen USB_TLV connection");
                            commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                        }

                        @Override
                        public void onOpenSuccess() {
                            // Sent once the TLV connection is open; the 10000 ms timeout is the
                            // same as in the non-USB retry.
                            execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                                @Override
                                public void onCommandSent(Command command, String hexCommand) {
                                }

                                @Override
                                public void onSuccess(Command command, byte[] resultBytes) {
                                    LogUtils.write(TAG, "Closing USB_TLV connection");
                                    // After firmware update mode is enabled, the TLV connection is
                                    // dropped and HID reopened, since USB downloads run on the
                                    // shared downloader over HID.
                                    communicationManager.closeDevice();
                                    LogUtils.write(TAG, "Opening USB_HID connection");
                                    new USBHIDConnectionBehavior().connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                                        @Override
                                        public void onClose(String msg) {
                                            LogUtils.write(TAG, "onClose, reopen USB_HID connection");
                                        }

                                        @Override
                                        public void onOpenError(DeviceStatus ds) {
                                            LogUtils.write(TAG, "onOpenError, reopen USB_HID connection");
                                            commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                                        }

                                        @Override
                                        public void onOpenSuccess() {
                                            // The download restarts with this callback, so the
                                            // attempt counter keeps counting across reconnects.
                                            downloader.downLoad(communicationManager, filePath, UsbFirmwareRetryCallback.this, true);
                                        }
                                    });

                                }

                                @Override
                                public void onError(Command command, ErrorCode error, String message, byte[] data) {
                                    // Errors from the enable command carry its own command and end
                                    // the retry chain without reopening HID.
                                    UsbFirmwareRetryCallback.this.commandCallback.onError(command, error, message, data);
                                }

                                @Override
                                public void onCommandTimeout(Command command, String timeoutInformation) {
                                    // Timeout and progress events from the enable command are
                                    // relabeled as UpdateFirmware for the caller.
                                    UsbFirmwareRetryCallback.this.commandCallback.onCommandTimeout(Command.UpdateFirmware, timeoutInformation);
                                }

                                @Override
                                public void onSuspended(Command command) {
                                    UsbFirmwareRetryCallback.this.commandCallback.onSuspended(command);
                                }

                                @Override
                                public void onProgress(Command command, ProgressMessage message, String description) {
                                    UsbFirmwareRetryCallback.this.commandCallback.onProgress(Command.UpdateFirmware, message, description);
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadProgress(int i, int i1) {
            super.onDownloadProgress(i, i1);
        }
    }
}
