package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to change password, on the main thread (ResponseDelegate).
 */
public interface ChangePasswordCallback {
    void done(Integer result);
}
