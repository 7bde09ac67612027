/*
 * done stores the step in result.c and then calls countDown on result.b. Each progress report is
 * forwarded to PaymentDevice.c.a as a pair of progress and step.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;

public class SetupProgressCallback implements DeviceSetupWithProgressCallback {

    public final PaymentDevice.c result;

    public SetupProgressCallback(PaymentDevice.c result) {
        this.result = result;
    }

    @Override
    public void done(Integer step) {
        result.c = step;
        result.b.countDown();
    }

    @Override
    public void setupProgress(int progress, int step) {
    	PaymentDevice.c.a(this.result, new Integer[]{progress, step});
    }
}
