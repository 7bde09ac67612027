package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to reverse pending transaction, on the main thread (ResponseDelegate).
 */
public interface ReversePendingTransactionCallback {
    void done(Integer result);
}
