package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to show menu options, on the main thread (ResponseDelegate).
 */
public interface ShowMenuOptionsCallback {
    void done(Integer result, Integer selectedIndex);
}
