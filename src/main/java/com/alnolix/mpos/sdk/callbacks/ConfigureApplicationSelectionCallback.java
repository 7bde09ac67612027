package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to configure application selection, on the main thread (ResponseDelegate).
 */
public interface ConfigureApplicationSelectionCallback {
    void done(Integer result);
}
