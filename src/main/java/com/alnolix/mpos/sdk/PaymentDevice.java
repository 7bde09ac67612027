/*
 * Runs the reader's setup, setup with progress and firmware update as AsyncTasks, each turning a
 * callback-driven native call into one blocking background step. doInBackground hands the task
 * itself to a callback object, calls NativeHelper, then blocks on the one-count latch b. Once
 * released, it returns c, which onPostExecute passes to the caller's done on the main thread.
 * Progress goes through the static helpers into publishProgress, which AsyncTask delivers to
 * onProgressUpdate on the main thread.
 */
package com.alnolix.mpos.sdk;

import android.os.AsyncTask;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import java.util.concurrent.CountDownLatch;

import app.payment.tasks.FirmwareUpdateCallback;
import app.payment.tasks.SetupDoneCallback;
import app.payment.tasks.SetupProgressCallback;

/**
 * The reader's blocking setup and firmware update: each task makes its native call, waits on its
 * latch b until the callback of app.payment.tasks gives the result c, and hands progress and
 * result to the caller's callback on the main thread.
 */
public class PaymentDevice {
    /**
     * On interrupt this restores the thread's interrupt flag and returns without waiting further.
     * doInBackground then returns c as it stands, which may still be null.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The setup. */
    public static class b extends AsyncTask<Void, Void, Integer> {
        /**
         * Counted down once when the result is in. Whoever counts it down must set c first, since
         * the latch's happens-before edge is what makes c visible to the thread returning from
         * await.
         */
        public final CountDownLatch b = new CountDownLatch(1);
        public Integer c;
        private final DeviceSetupCallback callback;

        public b(DeviceSetupCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... none) {
            NativeHelper.setupDevice(new SetupDoneCallback(this));
            await(b);
            return c;
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.done(result);
        }
    }

    /** The setup, with its progress. */
    public static class c extends AsyncTask<Void, Integer, Integer> {
        public final CountDownLatch b = new CountDownLatch(1);
        public Integer c;
        private final DeviceSetupWithProgressCallback callback;

        public c(DeviceSetupWithProgressCallback callback) {
            this.callback = callback;
        }

        /**
         * Lets code outside this task reach publishProgress. The array must hold at least two
         * values, read as progress code then progress.
         */
        public static void a(c task, Integer[] progress) {
            task.publishProgress(progress);
        }

        @Override
        protected Integer doInBackground(Void... none) {
            NativeHelper.setupDeviceWithProgress(new SetupProgressCallback(this));
            await(b);
            return c;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Index 0 is the progress code and index 1 the progress, so an array shorter than two
            // throws ArrayIndexOutOfBoundsException here.
            callback.setupProgress(progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.done(result);
        }
    }

    /** The firmware update: its download progress comes tagged d, its update progress e. */
    public static class d extends AsyncTask<Void, Long, Integer> {
        public final CountDownLatch b = new CountDownLatch(1);
        public Integer c;
        /**
         * Tags held in the first element of each progress array: d (0) marks download progress, e
         * (1) marks update progress.
         */
        public final Long d = 0L, e = 1L;
        private final UpdateFirmwareCallback callback;

        public d(UpdateFirmwareCallback callback) {
            this.callback = callback;
        }

        /**
         * Both a and b publish the array unchanged; only the tag in progress[0], not which helper
         * was called, decides how onProgressUpdate reads it.
         */
        public static void a(d task, Long[] progress) {
            task.publishProgress(progress);
        }

        public static void b(d task, Long[] progress) {
            task.publishProgress(progress);
        }

        @Override
        protected Integer doInBackground(Void... none) {
            NativeHelper.doFirmwareUpdate(new FirmwareUpdateCallback(this));
            await(b);
            return c;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // equals compares Long values. {0, 512, 2048} gives downloadProgress(512, 2048). Any
            // other first element, not only e, is read as update progress with the next two
            // narrowed by intValue, so {1, 3, 40} gives updateProgress(3, 40).
            if (progress[0].equals(d))
                callback.downloadProgress(progress[1], progress[2]);
            else
                callback.updateProgress(progress[1].intValue(), progress[2].intValue());
        }

        @Override
        protected void onPostExecute(Integer result) {
            callback.done(result);
        }
    }
}
