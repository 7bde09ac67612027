package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to store receipt for stored transaction, on the main thread (ResponseDelegate).
 */
public interface StoreReceiptForStoredTransactionCallback {
    void done(Integer result);
}
