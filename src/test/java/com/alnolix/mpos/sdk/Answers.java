package com.alnolix.mpos.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes the payment SDK's answers as they reach the main thread, for the example to print and the
 * tests to check: a callback lambda puts its arguments, a TransactionCallback its done (progress
 * passes by); next runs the main looper until one comes.
 */
public class Answers implements TransactionCallback {
    private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    public void put(Object... answer) {
        answers.add(answer);
    }

    /** The next answer's arguments; fails after fifteen seconds. */
    public Object[] next() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] answer = answers.poll();
            if (answer != null)
                return answer;
        }
        throw new AssertionError("no answer from the payment SDK");
    }

    @Override
    public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {
    }

    @Override
    public void updateProgress(Integer progressCode, String extraMessage) {
    }

    @Override
    public void done(Integer responseCode, TransactionResponse response) {
        put(responseCode, response);
    }
}
