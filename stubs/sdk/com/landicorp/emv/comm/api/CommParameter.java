/*
 * STAND-IN for the Landi reader SDK's audio link parameters (the SDK can't be had): the sample
 * rate a calibration settled on.
 */
package com.landicorp.emv.comm.api;

public class CommParameter {
    public final int sampleRate;

    public CommParameter(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
