/*
 * A Runnable that asks the handler to perform device setup. It hands the user-action callback
 * through unchanged, so the handler can answer on it from the thread this task is posted to.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;
import com.alnolix.mpos.sdk.callbacks.UserActionResponseCallback;

public class DeviceSetupTask implements Runnable {

    public final DeviceStatusAndEMVConfigurationHandler handler;
    public final UserActionResponseCallback callback;

    public DeviceSetupTask(PaymentDevice device, DeviceStatusAndEMVConfigurationHandler handler, UserActionResponseCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.performSetup(callback);
    }
}
