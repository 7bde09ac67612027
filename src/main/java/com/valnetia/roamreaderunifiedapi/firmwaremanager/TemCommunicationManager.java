/*
 * Runs a TEM adapter's initialize and estate manager commands off the calling thread and hands
 * each raw result to the caller's DeviceResponseHandler. One shared instance is kept, and every
 * getInstance call replaces its adapter. A task that has not run yet therefore uses whichever
 * adapter was set last.
 */
package com.valnetia.roamreaderunifiedapi.firmwaremanager;

import android.os.AsyncTask;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

public class TemCommunicationManager {
    private static TemCommunicationManager instance;
    private TemAdapterInterface adapter;

    /**
     * Creates the instance lazily without locking, then overwrites the adapter with the argument
     * on every call, even when the argument is null.
     */
    public static TemCommunicationManager getInstance(TemAdapterInterface adapter) {
        if (null == instance) {
            instance = new TemCommunicationManager();
        }
        instance.setAdapter(adapter);
        return instance;
    }

    public void initialize(final DeviceResponseHandler deviceResponseHandler) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                deviceResponseHandler.onResponse(adapter.initialize());
            }
        });
    }

    public void pollForUpdates(final DeviceResponseHandler deviceResponseHandler) {
        // The command runs on AsyncTask's default executor, and the handler is called on that
        // background thread rather than on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                deviceResponseHandler.onResponse(adapter.execute(Command.EstateManagerPollForUpdate));
            }
        });

    }

    public void reportFirmwareStatus(final DeviceResponseHandler deviceResponseHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                deviceResponseHandler.onResponse(adapter.execute(Command.EstateManagerReportFirmwareStatus));
            }
        });

    }

    public void updateFirmware(final DeviceResponseHandler deviceResponseHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                deviceResponseHandler.onResponse(adapter.execute(Command.EstateManagerUpdateFirmware));
            }
        });

    }

    private void setAdapter(TemAdapterInterface adapter) {
        this.adapter = adapter;
    }
}
