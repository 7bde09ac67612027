package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to forgot password, on the main thread (ResponseDelegate).
 */
public interface ForgotPasswordCallback {
    void done(Integer result);
}
