package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;

/**
 * Takes the answer to get transaction details, on the main thread (ResponseDelegate).
 */
public interface GetTransactionDetailsCallback {
    void done(Integer result, TransactionHistoryDetail transactionHistoryDetail);
}
