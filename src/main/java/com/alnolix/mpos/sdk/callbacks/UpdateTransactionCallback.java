package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to update transaction, on the main thread (ResponseDelegate).
 */
public interface UpdateTransactionCallback {
    void done(Integer result);
}
