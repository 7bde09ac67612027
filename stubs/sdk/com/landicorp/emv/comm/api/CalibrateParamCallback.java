/*
 * STAND-IN for the Landi reader SDK's calibration callback (the SDK can't be had).
 */
package com.landicorp.emv.comm.api;

public interface CalibrateParamCallback {
    void onComplete(int result, CommParameter parameter);

    void onInformation(String information);

    void onProgress(double progress);
}
