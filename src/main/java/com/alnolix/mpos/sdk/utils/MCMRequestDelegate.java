package com.alnolix.mpos.sdk.utils;

/**
 * Takes the native side's requests to the app's device management; the SDK hands it to its native
 * side.
 */
public interface MCMRequestDelegate {
}
