/*
 * Connects a SwiperController audio-jack card reader to CommunicationAdapterInterface. open
 * creates or reuses the controller and probes it with isSwiperHere, and the nested listener
 * reports the outcome to the stored ConnectionCallback. Commands enter through execute: version
 * and KSN reads are handed straight to Runner, while swipe waits and stops pass through a bounded
 * queue guarded by the commandRunning flag. The flag stays set until a listener event clears it
 * and drains the queue again. Results flow back through the callbacks held in ksnCallback and
 * swipeCallback, and currentCommand decides which one a generic controller error goes to.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single instance holds one controller, one pending KSN callback and one swipe callback at a
 * time, so each new execute of the same kind replaces the earlier stored callback.
 */
public class BbposCommunicationAdapter implements CommunicationAdapterInterface {
    /**
     * Null until open calls initSwiper, and set back to null by close; the command and query
     * methods check for null before using it.
     */
    private SwiperController swiper;
    private Context context;
    private static final String LOG_TAG = "BbposCommunicationAdapter";
    private ConnectionCallback connectionCallback;
    /**
     * The last command passed to execute, including ones execute ignores; onError and
     * onGetKsnCompleted read it to pick the callback, and only a ReadVersion value is cleared
     * after reporting.
     */
    private Command currentCommand;
    /**
     * Kept until onGetKsnCompleted or onTimeout clears it; onError and onInterrupted report
     * through it without clearing it.
     */
    private CommandCallback ksnCallback;
    /**
     * Cleared before reporting on decode success, decode error, timeout and start failures, so a
     * wait started from inside a callback keeps its own callback.
     */
    private CommandCallback swipeCallback;
    /**
     * True while a queued start or stop has been issued and no listener event has yet cleared it.
     */
    private final AtomicBoolean commandRunning = new AtomicBoolean(false);
    /**
     * Holds at most 20 pending swipe start and stop commands; add throws IllegalStateException
     * once it is full.
     */
    private final ArrayBlockingQueue<Command> commandQueue = new ArrayBlockingQueue<>(20);

    private void initSwiper(Context context) {
        SwiperListener listener = new SwiperListener();
        try {
            // When createInstance throws IllegalStateException, the existing controller from
            // getInstance is used instead.
            swiper = SwiperController.createInstance(context.getApplicationContext(), listener);
        } catch (IllegalStateException ex) {
            swiper = SwiperController.getInstance();
        }

        // The settings are applied both to a new controller and to a reused one.
        configureSwiper();
    }

    private void configureSwiper() {
        swiper.setDetectDeviceChange(true);
        swiper.setFskRequired(false);
        // A timeout of -1 is only the starting value; each swipe wait in execute sets its own
        // timeout before it is queued.
        swiper.setSwipeTimeout(-1);
        swiper.setChargeUpTime(.6);
        swiper.setKsnChargeUpTime(.6);
    }

    @Override
    public void execute(final Command command, String parameters, int timeoutSeconds, CommandCallback callback) {
        // A null command returns without calling any callback.
        if (null == command) {
            return;
        }

        // Set before the switch, so a later listener onError routes by this value even for
        // commands the default case ignores.
        currentCommand = command;
        switch (command) {
            case ReadVersion:
                readFirmwareVersion(callback);
                break;

            case RetrieveKSN:
                ksnCallback = callback;
                requestKsn();
                break;

            case WaitForMagneticCardSwipe:
                // The timeout is applied to the controller right away, before queueing, so it
                // covers whichever start runs next.
                setSwipeTimeout(timeoutSeconds);
                // Replaces any earlier swipe callback, which then receives no further events.
                swipeCallback = callback;
                // Only swipe waits and stops go through the queue and running flag; version and KSN
                // reads run directly on the Runner.
                enqueueCommand(command);
                break;

            case StopWaitingForMagneticCardSwipe:
                enqueueCommand(command);
                break;

            // Any other command gets no callback and changes nothing except currentCommand.
            default:
                break;
        }
    }

    private void readFirmwareVersion(final CommandCallback firmwareCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // Starts empty, so with no controller the reply is still sent, e.g. "Firmware
                // version :  API Version: " followed by the library's API version.
                String version = "";
                try {
                    if (null != swiper) {
                        version = swiper.getSwiperFirmwareVersion();
                    }
                } catch (NullPointerException ex) {
                    LogUtils.writeError(LOG_TAG, ex.toString());
                }

                String fullVersion = "Firmware version : " + version + " API Version: " + SwiperController.getSwiperAPIVersion();
                if (null != firmwareCallback) {
                    // The text is sent as bytes in the platform default charset.
                    firmwareCallback.onSuccess(Command.ReadVersion, fullVersion.getBytes());
                }

                // Cleared only if no other command has been issued meanwhile, so a KSN or swipe
                // request made in between keeps routing its errors.
                if (Command.ReadVersion == currentCommand) {
                    currentCommand = null;
                }
            }
        });
    }

    private void setSwipeTimeout(int timeoutInSeconds) {
        if (null != swiper) {
            swiper.setSwipeTimeout(timeoutInSeconds);
        }
    }

    private void enqueueCommand(final Command command) {
        // add is outside processNextCommand's try, so a full queue throws to the caller of
        // execute.
        commandQueue.add(command);
        processNextCommand();
    }

    // Runs the next queued command unless one is already running; the running flag
    // stays set while the swiper is started or stopped and is cleared by the listener callbacks.
    private void processNextCommand() {
        // getAndSet claims the flag atomically; a caller that finds it already set only logs,
        // leaving its command queued for a listener event to drain.
        if (!commandRunning.getAndSet(true)) {
            try {
                Command command = commandQueue.poll();
                // An empty queue releases the flag right away.
                if (null == command) {
                    commandRunning.set(false);
                    return;
                }

                LogUtils.write(LOG_TAG, "about to execute command: " + command);

                if (null != swiper) {
                    SwiperController.SwiperControllerState state = getSwiperState();
                    switch (command) {
                        case WaitForMagneticCardSwipe:
                            if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                // Returning here leaves the flag set; it is cleared by
                                // onWaitingForCardSwipe, onDecodeCompleted, onDecodeError,
                                // onError, onInterrupted or onDevicePlugged.
                                swiper.startSwiper();
                                return;
                            }
                            LogUtils.write(LOG_TAG, "swiper not idle. not starting swiper");
                            // A start while not idle is dropped without calling the swipe
                            // callback, and the flag is released below.
                            break;

                        case StopWaitingForMagneticCardSwipe:
                            // Stopping is only attempted when the controller is not idle; an idle
                            // controller drops the stop.
                            if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                swiper.stopSwiper();
                                return;
                            }
                            LogUtils.write(LOG_TAG, "swiper idle. not stopping swiper");
                            break;

                        default:
                            LogUtils.write(LOG_TAG, "no action for command. clearing command running flag");
                            break;
                    }
                } else {
                    LogUtils.write(LOG_TAG, "swiperController is not initialized");
                    // Even a stop command reports this error through the swipe callback.
                    if (null != swipeCallback) {
                        swipeCallback.onError(command, ErrorCode.ReaderNotInitialized, "", null);
                    }
                    swipeCallback = null;
                }
            } catch (IllegalStateException ex) {
                LogUtils.write(LOG_TAG, "illegal state exception: " + ex.toString());
                if (null != swipeCallback) {
                    CommandCallback failed = swipeCallback;
                    swipeCallback = null;
                    // Both a failed start and a failed stop are reported as a
                    // WaitForMagneticCardSwipe error.
                    failed.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, ex.toString(), null);
                }
            }

            // Reached on every path that did not return while busy; recursion then drains the
            // rest. Example: queue [Wait, Stop] on an idle controller starts the swiper and
            // returns; Stop runs when onWaitingForCardSwipe calls back, and finding the controller
            // busy, stops it.
            commandRunning.set(false);
            if (commandQueue.size() > 0) {
                processNextCommand();
            }
        } else {
            LogUtils.write(LOG_TAG, "unable to execute next command. command already running");
        }
    }

    /**
     * The KSN result arrives later through onGetKsnCompleted, or as an error through onError,
     * onTimeout or onInterrupted.
     */
    private void requestKsn() {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (null != swiper) {
                    swiper.getSwiperKsn();
                }
            }
        });
    }

    @Override
    public boolean cancelExecute() {
        return true;
    }

    @Override
    public void triggerRki(String currentMsg, DeviceConnectionInfo deviceConnectionInfo, CommandCallback callback) {
    }

    @Override
    public void updateFirmware(String filePath, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
    }

    @Override
    public void cancelFirmwareUpdate() {
    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {
    }

    @Override
    public void stopCalibration() {
    }

    @Override
    public void open(DeviceConnectionInfo connectionInfo, ConnectionCallback callback) {
        // setContext must be called first; without a context open reports OPEN_DEVICE_FAILED and
        // creates nothing.
        if (null == context) {
            if (null != callback) {
                callback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
            return;
        }

        // Stored before initialization so onSwiperHere and onDeviceUnplugged can report through
        // it.
        connectionCallback = callback;
        if (null == swiper) {
            initSwiper(context);
        }

        LogUtils.write(LOG_TAG, "initReader: Swiper state = " + swiper.getSwiperControllerState());

        // once swiper has been initialized
        // call isSwiperHere to update the current state
        if (SwiperController.SwiperControllerState.STATE_IDLE == swiper.getSwiperControllerState()) {
            swiper.isSwiperHere();
        }
    }

    @Override
    public void cancelOpen() {
    }

    @Override
    public void close(String extendedErrorCode, ConnectionCallback onComplete) {
        // The flag and queue are reset before the controller is stopped and deleted, so no queued
        // start or stop runs against it.
        commandRunning.set(false);
        commandQueue.clear();

        if (null != swiper) {
            if (swiper.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiper.stopSwiper();
            }

            swiper.deleteSwiper();
            // Dropping the reference makes the next open create or fetch a controller again.
            swiper = null;
        }
    }

    @Override
    public boolean isConnected() {
        if (null == swiper) {
            return false;
        }

        // Presence is whatever the controller reports; a closed adapter always reports false.
        return swiper.isDevicePresent();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.AudioJack;
    }

    /**
     * With no controller this returns STATE_WAITING_FOR_DEVICE, which callers comparing against
     * STATE_IDLE treat as not idle.
     */
    private SwiperController.SwiperControllerState getSwiperState() {
        if (null == swiper) {
            return SwiperController.SwiperControllerState.STATE_WAITING_FOR_DEVICE;
        }

        return swiper.getSwiperControllerState();
    }

    /**
     * Receives the controller's events and works on the outer adapter's callbacks, queue and
     * running flag.
     */
    public final class SwiperListener implements SwiperController.SwiperStateChangedListener {

        @Override
        public void onCardSwipeDetected() {
            LogUtils.write(LOG_TAG, "onCardSwipeDetected");
            swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.SwipeDetected, "Swipe detected...");
        }

        @Override
        public void onDecodeCompleted(HashMap<String, String> decodedData) {
            LogUtils.write(LOG_TAG, "onDecodeCompleted");
            LogUtils.write(LOG_TAG, decodedData.keySet().toString());
            if (null != swipeCallback) {
                // The controller's map is copied so adding the packed field leaves it unchanged;
                // any of the three inputs that is missing is passed to packEncTrackData as null.
                HashMap<String, String> result = new HashMap<>(decodedData);
                String packedTrackData = SwiperController.packEncTrackData(decodedData.containsKey("formatID") ? decodedData.get("formatID") : null,
                        decodedData.containsKey("encTrack") ? decodedData.get("encTrack") : null,
                        decodedData.containsKey("partialTrack") ? decodedData.get("partialTrack") : null);
                result.put("packedEncryptedTrack", packedTrackData);
                // dropped before it reports, so that a wait the caller starts meanwhile keeps its own callback
                CommandCallback done = swipeCallback;
                swipeCallback = null;
                ((G4XDeviceManager.BbposCommandCallback) done).onSuccess(Command.WaitForMagneticCardSwipe, result);
            }

            LogUtils.write(LOG_TAG, "decode completed. clearing command running flag");
            // A finished swipe ends the running command, so the next queued start or stop can run.
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            if (null != swipeCallback) {
                String errorText = "Unknown decode error";
                // Used when decodeResult is null or a value the switch does not list.
                ErrorCode code = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;

                if (decodeResult != null) {
                    switch (decodeResult) {
                        case DECODE_SWIPE_FAIL:
                            errorText = "Swipe fail";
                            code = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                            break;

                        case DECODE_TAP_FAIL:
                            errorText = "Tap fail";
                            code = ErrorCode.G4X_DECODE_TAP_FAIL;
                            break;

                        case DECODE_CRC_ERROR:
                            errorText = "CRC error";
                            code = ErrorCode.G4X_DECODE_CRC_ERROR;
                            break;

                        case DECODE_COMM_ERROR:
                            errorText = "Communication error";
                            code = ErrorCode.G4X_DECODE_COMM_ERROR;
                            break;

                        case DECODE_CARD_NOT_SUPPORTED:
                            errorText = "Card not supported";
                            code = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                            break;

                        default:
                            break;
                    }
                }

                LogUtils.write(LOG_TAG, errorText);
                LogUtils.write(LOG_TAG, "Swiper state = " + getSwiperState().name());

                // The swipe callback is dropped after one error, and before it reports, so later
                // listener events cannot report the same command twice and a wait the caller starts
                // from the error keeps its own callback.
                CommandCallback failed = swipeCallback;
                swipeCallback = null;
                failed.onError(Command.WaitForMagneticCardSwipe, code, errorText, null);
            }

            LogUtils.write(LOG_TAG, "decode error. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onDevicePlugged() {
            LogUtils.write(LOG_TAG, "onDevicePlugged");
            try {
                // A newly plugged idle reader is probed again, and onSwiperHere reports the
                // result.
                if (getSwiperState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiper.isSwiperHere();
                }
            } catch (IllegalStateException ex) {
                LogUtils.write(LOG_TAG, "Invalid state");
                connectionCallback.onOpenError(DeviceStatus.UNKNOWN);
            }

            LogUtils.write(LOG_TAG, "device plugged in. clearing command running flag");
            // A plug event also ends any running command and drains the queue.
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onDeviceUnplugged() {
            LogUtils.write(LOG_TAG, "onDeviceUnplugged");
            if (null != connectionCallback) {
                // Unplugging is reported as a close; the queue is cleared so pending starts and
                // stops are dropped, but stored callbacks are kept.
                connectionCallback.onClose("");
            } else {
                LogUtils.write(LOG_TAG, "Connection callback is null.");
            }

            LogUtils.write(LOG_TAG, "device disconnected. clearing command running flag and command queue");
            commandRunning.set(false);
            commandQueue.clear();
        }

        @Override
        public void onError(final String message) {
            LogUtils.write(LOG_TAG, "onError:: " + message);
            // Routed by currentCommand; neither callback is cleared here, so a later event for the
            // same command can report again.
            if (currentCommand == Command.RetrieveKSN && null != ksnCallback) {
                ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, message, null);
            } else if (currentCommand == Command.WaitForMagneticCardSwipe && null != swipeCallback) {
                swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, message, null);
            }

            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onGetKsnCompleted(String data) {
            LogUtils.write(LOG_TAG, "onGetKsnCompleted::" + data);
            // A KSN that arrives after another command was issued is ignored; a null or empty KSN
            // is reported as ERROR_READING_KSN.
            if (currentCommand == Command.RetrieveKSN) {
                if (null == data || data.isEmpty()) {
                    ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, null, null);
                } else {
                    ksnCallback.onSuccess(Command.RetrieveKSN, data.getBytes());
                }

                ksnCallback = null;
            }
        }

        @Override
        public void onInterrupted() {
            LogUtils.write(LOG_TAG, "onInterrupted");

            final ErrorCode errorCode = ErrorCode.ReaderInterrupted;
            // A pending KSN request takes precedence over a swipe wait when both callbacks are
            // set.
            if (null != ksnCallback) {
                ksnCallback.onError(Command.RetrieveKSN, errorCode, null, null);
            } else if (null != swipeCallback) {
                swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, null, null);
            } else {
                LogUtils.writeInfo(LOG_TAG, "onInterrupted::failed to notify handler of error::" + errorCode.toString());
            }

            LogUtils.write(LOG_TAG, "interrupted. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onNoDeviceDetected() {
            LogUtils.write(LOG_TAG, "onNoDeviceDetected");
        }

        @Override
        public void onSwiperHere(boolean isSwiperInitialized) {
            LogUtils.write(LOG_TAG, "onSwiperHere::" + isSwiperInitialized);
            if (null == connectionCallback) {
                LogUtils.write(LOG_TAG, "connection callback is null");
                return;
            }

            // A false result reports a close and then an open error, in that order.
            if (isSwiperInitialized) {
                connectionCallback.onOpenSuccess();
            } else {
                LogUtils.write(LOG_TAG, "Swiper is in Invalid state.");
                connectionCallback.onClose(null);
                connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            }
        }

        @Override
        public void onTimeout() {
            LogUtils.write(LOG_TAG, "onTimeout");
            // Timeouts clear the matching callback but leave the running flag and queue as they
            // are.
            if (null != ksnCallback) {
                ksnCallback.onError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, null, null);
                ksnCallback = null;
            } else if (null != swipeCallback) {
                CommandCallback failed = swipeCallback;
                swipeCallback = null;
                failed.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, null, null);
            }
        }

        @Override
        public void onWaitingForCardSwipe() {
            LogUtils.write(LOG_TAG, "onWaitingForCardSwipe");
            swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");

            LogUtils.write(LOG_TAG, "waiting for swipe. clearing command running flag");
            // Reaching the waiting state means the start took effect, so the flag is released and
            // a queued stop can now run.
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onWaitingForDevice() {
            LogUtils.write(LOG_TAG, "onWaitingForDevice");
        }
    }
}
