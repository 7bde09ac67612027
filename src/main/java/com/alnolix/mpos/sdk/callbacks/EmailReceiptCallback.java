package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to email receipt, on the main thread (ResponseDelegate).
 */
public interface EmailReceiptCallback {
    void done(Integer result);
}
