/*
 * Sends broadcast intents addressed to one fixed package: broadcastStatus pushes a status string
 * under the status extra, while requestStatus asks for status and records on the given TaxiPlexer
 * when it asked and that a reply is awaited.
 */
package ralleren.ncs.utils;

import android.content.Context;
import android.content.Intent;

import ralleren.ncs.TaxiPlexer;

public class BroadcastUtils
{
    public static final String      TAG                 = "StatusReceiver";
    private static final String     APP_PACKAGE         = "com.ccsi.taxidispatch";
    public static final String      ACTION_REQ_STATUS   = "com.taxi.shared.broadcast.ACTION_REQ_STATUS";
    public static final String      ACTION_APP_STATUS   = "com.taxi.shared.broadcast.ACTION_APP_STATUS";
    public static final String      EXTRA_STATUS        = "status";
    public static final String      STATUS_READY        = "ready";
    public static final String      STATUS_ON_TRIP      = "on_trip";

    public BroadcastUtils()
    {

    }

    public static void broadcastStatus(Context context, String status)
    {
        Intent intent = new Intent(ACTION_APP_STATUS);
        // setPackage limits delivery to receivers in that one package, not every app listening for
        // the action.
        intent.setPackage(APP_PACKAGE);
        intent.putExtra(EXTRA_STATUS, status);
        context.sendBroadcast(intent);
    }

    public static void requestStatus(TaxiPlexer context)
    {
        Intent intent = new Intent(ACTION_REQ_STATUS);
        intent.setPackage(APP_PACKAGE);
        context.sendBroadcast(intent);
        // Both fields are set only after sendBroadcast returns, so an exception from the send
        // leaves them unchanged.
        context.lastUberRequestTime = System.currentTimeMillis();
        context.isUberResponseAwaited = true;
    }
}
