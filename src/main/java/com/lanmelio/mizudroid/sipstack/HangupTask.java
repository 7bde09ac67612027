package com.lanmelio.mizudroid.sipstack;

import android.app.Activity;

/** The web phone page's hang-up, some seconds after its notice: the video call screen closes. */
public final class HangupTask implements Runnable
{
    private final JsBridge bridge;

    public HangupTask(JsBridge bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public void run()
    {
        SipEngine.getInstance().log(4, "EVENT, gvideo hangup", false);
        Activity screen = bridge.owner.getActivity();
        if (screen != null)
            screen.finish();
    }
}
