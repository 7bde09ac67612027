package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import java.util.List;

/**
 * Takes the answer to get stored transactions, on the main thread (ResponseDelegate).
 */
public interface GetStoredTransactionsCallback {
    void done(Integer result, Integer totalResults, List<StoredTransactionSummary> storedTransactions);
}
