/*
 * Stores the setup step reported by done in result.c, then calls countDown on result.b.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;

public class SetupDoneCallback implements DeviceSetupCallback {

    public final PaymentDevice.b result;

    public SetupDoneCallback(PaymentDevice.b result) {
        this.result = result;
    }

    @Override
    public void done(Integer step) {
        result.c = step;
        result.b.countDown();
    }
}
