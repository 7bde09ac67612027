/*
 * Records every callback of the card-reader library as one text line, starting with a kind word
 * such as "success", "error", "progress", "swiped" or "calibration", followed by the command and
 * details. Lines go into a blocking queue, and are printed too when printing is on. Tests take
 * lines from the queue with next. A call to next consumes every line it passes over, so a later
 * next cannot find an earlier line. onSuccess also stores the returned bytes for the caller to
 * parse.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Takes every callback of the card-reader library as a line of text, in order, for the example to
 * print and the tests to wait on; the last data a command returned is kept.
 */
public class Recorder implements G4XDeviceManager.BbposCommandCallback, ConnectionCallback, CalibrationListener, DeviceResponseHandler {
    /**
     * Unbounded and thread-safe, so callbacks may add lines from any thread while a test blocks in
     * next.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final boolean print;
    /**
     * Written by the success callback and read by the test thread, hence volatile; it holds only
     * the latest result, so it must be read before the next command succeeds.
     */
    public volatile byte[] data;

    public Recorder(boolean print) {
        this.print = print;
    }

    private void add(String event) {
        if (print)
            System.out.println("  " + event);
        events.add(event);
    }

    /** The next event that starts with the prefix, passing over the others; fails after fifteen seconds. */
    public String next(String prefix) throws InterruptedException {
        // Polls in 100 ms steps until fifteen seconds have passed; lines that do not start with
        // the prefix are dropped.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            String event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null && event.startsWith(prefix))
                return event;
        }
        throw new AssertionError("no event " + prefix);
    }

    @Override
    public void onCommandSent(Command command, String hexCommand) {
        add("sent " + command + " " + hexCommand);
    }

    @Override
    public void onSuccess(Command command, byte[] resultBytes) {
        data = resultBytes;
        String hex = ByteUtils.byteArray2HexString(resultBytes);
        // Hex longer than 40 characters is cut to its first 40, followed by the byte count; for
        // example, a 1064-byte version block ends in "... (1064 bytes)".
        add("success " + command + " " + (hex.length() > 40 ? hex.substring(0, 40) + "... (" + resultBytes.length + " bytes)" : hex));
    }

    @Override
    public void onSuccess(Command command, HashMap<String, String> decodedData) {
        // Copying into a TreeMap sorts the keys, so the same swipe always gives the same line.
        add("swiped " + new TreeMap<>(decodedData));
    }

    @Override
    public void onError(Command command, ErrorCode error, String message, byte[] data) {
        // The data bytes of an error are not recorded; a null message appears as "null" and an
        // empty one leaves a trailing space.
        add("error " + command + " " + error + " " + message);
    }

    @Override
    public void onCommandTimeout(Command command, String timeoutInformation) {
        add("timeout " + command);
    }

    @Override
    public void onSuspended(Command command) {
        add("suspended " + command);
    }

    @Override
    public void onProgress(Command command, ProgressMessage message, String description) {
        add("progress " + command + " " + message + " " + description);
    }

    @Override
    public void onClose(String msg) {
        add("closed " + msg);
    }

    @Override
    public void onOpenSuccess() {
        add("open");
    }

    @Override
    public void onOpenError(DeviceStatus ds) {
        add("open error " + ds);
    }

    @Override
    public void onComplete(CalibrationResult result, CalibrationParameters parameters) {
        add("calibration " + result);
    }

    @Override
    public void onInformation(String information) {
        add("calibration information " + information);
    }

    @Override
    public void onProgress(double progress) {
        add("calibration progress " + progress);
    }

    @Override
    public void onResponse(Map<Parameter, Object> data) {
        add("response " + data);
    }
}
