package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to set email receipt info, on the main thread (ResponseDelegate).
 */
public interface SetEmailReceiptInfoCallback {
    void done(Integer result);
}
