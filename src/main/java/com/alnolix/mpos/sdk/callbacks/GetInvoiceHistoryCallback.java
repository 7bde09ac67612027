package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import java.util.List;

/**
 * Takes the answer to get invoice history, on the main thread (ResponseDelegate).
 */
public interface GetInvoiceHistoryCallback {
    void done(Integer result, Integer totalResults, List<InvoiceHistorySummary> invoices);
}
