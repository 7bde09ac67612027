/*
 * Forwards each start request to the ScreenAV activity, copying any extras from the incoming
 * intent, then stops itself. The service binds to nothing.
 */
package ralleren.ncs.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Opens the call screen ScreenAV with the extras PortSip gives (callType, custName, send_video).
 */
public class StartAVActivityService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A Service runs outside any task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent screen = new Intent(this, ScreenAV.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent != null && intent.getExtras() != null)
            screen.putExtras(intent.getExtras());
        startActivity(screen);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
