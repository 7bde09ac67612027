/*
 * A Runnable that delivers one setup progress step and its message to the handler's onProgress on
 * the thread it is posted to.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;

public class SetupProgressTask implements Runnable {

    public final DeviceStatusAndEMVConfigurationHandler handler;
    public final Integer step;
    public final String message;

    public SetupProgressTask(PaymentDevice device, DeviceStatusAndEMVConfigurationHandler handler, Integer step, String message) {
        this.handler = handler;
        this.step = step;
        this.message = message;
    }

    @Override
    public void run() {
        handler.onProgress(step, message);
    }
}
