/*
 * A Runnable carrying the configuration step and the device capabilities. When run, it passes both
 * to the handler's onConfigured, so the notification can be delivered on whatever thread it is
 * posted to.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;
import com.alnolix.mpos.sdk.data.Capabilities;

public class ConfigurationDoneTask implements Runnable {

    public final DeviceStatusAndEMVConfigurationHandler handler;
    public final Integer step;
    public final Capabilities capabilities;

    public ConfigurationDoneTask(PaymentDevice device, DeviceStatusAndEMVConfigurationHandler handler, Integer step, Capabilities capabilities) {
        this.handler = handler;
        this.step = step;
        this.capabilities = capabilities;
    }

    @Override
    public void run() {
        handler.onConfigured(step, capabilities);
    }
}
