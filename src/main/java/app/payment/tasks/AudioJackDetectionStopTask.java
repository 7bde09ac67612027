/*
 * A Runnable that tells the audio-jack detection handler that detection has stopped, so the
 * callback can be posted to run on another thread.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

public class AudioJackDetectionStopTask implements Runnable {

    public final DeviceStatusHandlerWithAudioJackDetection detectionHandler;

    public AudioJackDetectionStopTask(PaymentDevice device, DeviceStatusHandlerWithAudioJackDetection detectionHandler) {
        this.detectionHandler = detectionHandler;
    }

    @Override
    public void run() {
        detectionHandler.onDetectionStopped();
    }
}
