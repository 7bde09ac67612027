/*
 * STAND-IN for the Landi reader SDK's firmware download callback (the SDK can't be had).
 */
package com.landicorp.emv.comm.api;

public interface DownloadCallback {
    void onDownloadComplete();

    void onDownloadError(int code);

    void onDownloadProgress(int completedSize, int totalSize);
}
