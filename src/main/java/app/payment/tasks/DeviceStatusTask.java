/*
 * A Runnable that reports one device status change to the handler. It is built with either an
 * error message or a connected flag.
 */
package app.payment.tasks;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

public class DeviceStatusTask implements Runnable {

    public final String message;
    public final DeviceStatusHandler handler;
    public final boolean connected;

    public DeviceStatusTask(PaymentDevice device, String message, DeviceStatusHandler handler, boolean connected) {
        this.message = message;
        this.handler = handler;
        this.connected = connected;
    }

    @Override
    public void run() {
        // A non-null message wins: onError is called whatever the connected flag holds, and only a
        // null message leads to onConnected or onDisconnected.
        if (message != null) {
            handler.onError(message);
        } else if (connected) {
            handler.onConnected();
        } else {
            handler.onDisconnected();
        }
    }
}
