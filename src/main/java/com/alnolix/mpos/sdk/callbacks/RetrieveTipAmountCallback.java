package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to retrieve tip amount, on the main thread (ResponseDelegate).
 */
public interface RetrieveTipAmountCallback {
    void done(Integer result, Integer tipAmount);
}
