/*
 * Relays a transaction's events to a caller-supplied TransactionCallback. The inner class o0
 * implements the same interface and forwards each of its three calls, with the arguments
 * unchanged, to the callback that its enclosing Payment was built with.
 */
package com.alnolix.mpos.sdk;

import com.alnolix.mpos.sdk.callbacks.ApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;

/**
 * A payment for the caller's TransactionCallback; the native side answers to its o0, which hands
 * each answer on.
 */
public class Payment {
    private final TransactionCallback callback;

    public Payment(TransactionCallback callback) {
        this.callback = callback;
    }

    /**
     * Being non-static, each o0 belongs to one Payment and reads that instance's callback. It does
     * no thread switching, so the caller's callback runs on whichever thread calls o0.
     */
    public class o0 implements TransactionCallback {
        @Override
        public void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback) {
            callback.applicationSelection(applicationIdentifiers, applicationSelectionCallback);
        }

        @Override
        public void updateProgress(Integer progressCode, String extraMessage) {
            callback.updateProgress(progressCode, extraMessage);
        }

        @Override
        public void done(Integer responseCode, TransactionResponse response) {
            callback.done(responseCode, response);
        }
    }
}
