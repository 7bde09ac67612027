package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import java.util.List;

/**
 * Takes the answer to get transaction history, on the main thread (ResponseDelegate).
 */
public interface GetTransactionHistoryCallback {
    void done(Integer result, Integer totalResults, List<TransactionHistorySummary> transactions);
}
