package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionsSummary;

/**
 * Takes the answer to get transactions summary, on the main thread (ResponseDelegate).
 */
public interface GetTransactionsSummaryCallback {
    void done(Integer result, TransactionsSummary transactionsSummary);
}
