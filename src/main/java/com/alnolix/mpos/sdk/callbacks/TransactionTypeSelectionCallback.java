package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to transaction type selection, on the main thread (ResponseDelegate).
 */
public interface TransactionTypeSelectionCallback {
    void transactionTypeSelection(TransactionTypeSelectionResponseCallback transactionTypeSelectionResponseCallback);
}
