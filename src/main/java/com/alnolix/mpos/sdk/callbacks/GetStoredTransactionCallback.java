package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;

/**
 * Takes the answer to get stored transaction, on the main thread (ResponseDelegate).
 */
public interface GetStoredTransactionCallback {
    void done(Integer result, StoredTransactionSummary storedTransactionSummary);
}
