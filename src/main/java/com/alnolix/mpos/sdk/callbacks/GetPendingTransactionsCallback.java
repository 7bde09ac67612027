package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.PendingTransaction;
import java.util.List;

/**
 * Takes the answer to get pending transactions, on the main thread (ResponseDelegate).
 */
public interface GetPendingTransactionsCallback {
    void done(List<PendingTransaction> pendingTransactions, Integer result);
}
