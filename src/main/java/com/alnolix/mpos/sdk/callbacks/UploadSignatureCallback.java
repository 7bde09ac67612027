package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to upload signature, on the main thread (ResponseDelegate).
 */
public interface UploadSignatureCallback {
    void done(Integer result);
}
