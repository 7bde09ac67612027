package com.lanmelio.jvoip;

import android.util.Log;

/**
 * Receives the stack's notifications as they happen; a subclass overrides onAll.
 */
public class SIPNotificationListener
{
    public void onAll(SIPNotification notification)
    {
        Log.v("SIPNotification", notification.toString());
    }
}
