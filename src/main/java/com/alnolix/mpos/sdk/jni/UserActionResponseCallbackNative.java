/*
 * Implements the user-action callback by passing the continue-or-abort decision to native code,
 * identified by the handle given at construction.
 */
package com.alnolix.mpos.sdk.jni;

import com.alnolix.mpos.sdk.callbacks.UserActionResponseCallback;

public class UserActionResponseCallbackNative implements UserActionResponseCallback {
    public final long nativeHandle;

    public UserActionResponseCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void canContinue(boolean continueTransaction) {
        // Calls the native side with the stored handle, so native code can match the answer to its
        // pending request.
        doneNative(nativeHandle, continueTransaction);
    }

    public native void doneNative(long nativeHandle, boolean continueTransaction);
}
