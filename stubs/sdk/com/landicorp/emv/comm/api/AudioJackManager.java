/*
 * STAND-IN for the Landi reader SDK's audio jack manager (the SDK can't be had): it calibrates
 * the audio link in five steps of 100 ms, which stopCalibrate interrupts.
 */
package com.landicorp.emv.comm.api;

public class AudioJackManager extends CommunicationManagerBase {
    private volatile boolean calibrating;

    AudioJackManager() {
        super(DeviceCommunicationChannel.AUDIOJACK);
    }

    @Override
    public void calibrateCommParameter(String parameter, CalibrateParamCallback callback) {
        calibrating = true;
        new Thread(() -> {
            int[] rates = {8000, 16000, 22050, 32000, 44100};
            for (int step = 0; step < rates.length; step++) {
                if (!calibrating) {
                    callback.onComplete(-2, null);
                    return;
                }
                callback.onInformation("trying " + rates[step] + " Hz");
                callback.onProgress((step + 1) / (double) rates.length);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            calibrating = false;
            callback.onComplete(0, new CommParameter(44100));
        }, "AudioJack-calibration").start();
    }

    @Override
    public void stopCalibrate() {
        calibrating = false;
    }

    public void closeAudioResource() {
        closeDevice();
    }
}
