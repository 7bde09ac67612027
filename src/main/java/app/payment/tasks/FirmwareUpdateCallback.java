/*
 * Adapts firmware update callbacks onto a PaymentDevice.d result. done stores the step in result.c
 * before calling countDown on result.b, so anything released by that countdown sees the step.
 * Progress calls are forwarded with result.e or result.d as the first element.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;

public class FirmwareUpdateCallback implements UpdateFirmwareCallback {

    public final PaymentDevice.d result;

    public FirmwareUpdateCallback(PaymentDevice.d result) {
        this.result = result;
    }

    @Override
    public void done(Integer step) {
        result.c = step;
        result.b.countDown();
    }

    @Override
    public void updateProgress(Integer p, Integer s) {
        PaymentDevice.d.b(result, new Long[]{result.e, p.longValue(), s.longValue()});
    }

    @Override
    public void downloadProgress(Long p, Long s) {
        PaymentDevice.d.a(result, new Long[]{result.d, p, s});
    }

}
