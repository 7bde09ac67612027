package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to wait for card removal, on the main thread (ResponseDelegate).
 */
public interface WaitForCardRemovalCallback {
    void done(Integer result);
}
