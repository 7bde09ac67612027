package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to update firmware, on the main thread (ResponseDelegate).
 */
public interface UpdateFirmwareCallback {
    void downloadProgress(Long downloadedSize, Long totalFileSize);

    void done(Integer result);

    void updateProgress(Integer progressCode, Integer progress);
}
