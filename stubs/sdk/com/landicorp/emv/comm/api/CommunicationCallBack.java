/*
 * STAND-IN for the Landi reader SDK's exchange callback (the SDK can't be had): the members the
 * card-reader library calls.
 */
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {
    void onError(int code, String message);

    void onProgress(byte[] progress);

    void onReceive(byte[] response);

    void onSendOK();

    void onTimeout();
}
