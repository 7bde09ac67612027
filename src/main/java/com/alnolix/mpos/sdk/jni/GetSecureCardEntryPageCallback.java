package com.alnolix.mpos.sdk.jni;

/**
 * Takes the answer to get secure card entry page, on the main thread (ResponseDelegate).
 */
public interface GetSecureCardEntryPageCallback {
    void done(String page, Integer result);
}
