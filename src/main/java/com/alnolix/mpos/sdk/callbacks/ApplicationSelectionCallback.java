package com.alnolix.mpos.sdk.callbacks;

/**
 * Passed on with application selection; the SDK hands it to its native side.
 */
public interface ApplicationSelectionCallback {
}
