package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to delete stored transaction, on the main thread (ResponseDelegate).
 */
public interface DeleteStoredTransactionCallback {
    void done(Integer result);
}
