package com.alnolix.mpos.sdk.callbacks;

/**
 * Passed on with transaction type selection response; the SDK hands it to its native side.
 */
public interface TransactionTypeSelectionResponseCallback {
}
