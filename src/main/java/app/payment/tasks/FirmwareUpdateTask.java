/*
 * A Runnable holding a firmware update action and a user-action callback. When run, it passes both
 * to the handler's performFirmwareUpdate, so the request is delivered on the thread this task is
 * posted to.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;
import com.alnolix.mpos.sdk.callbacks.UserActionResponseCallback;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;

public class FirmwareUpdateTask implements Runnable {

    public final DeviceStatusAndEMVConfigurationHandler handler;
    public final FirmwareUpdateAction action;
    public final UserActionResponseCallback callback;

    public FirmwareUpdateTask(PaymentDevice device, DeviceStatusAndEMVConfigurationHandler handler, FirmwareUpdateAction action, UserActionResponseCallback callback) {
        this.handler = handler;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void run() {
        handler.performFirmwareUpdate(action, callback);
    }
}
