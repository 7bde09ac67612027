package com.lanmelio.jvoip;

import android.content.Context;

import com.lanmelio.mizudroid.sipstack.SipProfile;
import com.lanmelio.mizudroid.sipstack.VideoCallFragment;

/**
 * The SIP stack's API: set the parameters (serveraddress, username, password), Start() registers,
 * then calls are placed, answered, muted and hung up on a line (-1 the current one). It goes
 * through the engine's SipProfile, as BroadcastAPI's commands do, so the app and an Intent drive
 * one engine. Notifications go to the listener when one is set, else they wait for
 * GetNotificationsSync().
 */
public class SipStack
{
    private SipProfile profile;
    private static SipStack instance;

    /** Creates the engine, which BroadcastAPI's commands reach from now on. */
    public void Init(Context context)
    {
        profile = new SipProfile(context);
        profile.stack = this;
        instance = this;
    }

    /** The stack the app initialised last. */
    public static SipStack GetObj()
    {
        return instance;
    }

    /** What builds the web phone page's URL for the video call screen, and takes its events. */
    public com.lanmelio.mizudroid.sipstack.SipEngine GetGUtilityObj()
    {
        return profile.engine;
    }

    /** The video call screen stopped or went away. */
    public void OnVideoRemoved(VideoCallFragment video)
    {
        profile.engine.log(4, "EVENT, video call screen removed: " + video.destination, false);
    }

    public void SetParameter(String name, String value)
    {
        profile.setParameter(name, value);
    }

    public void SetParameter(String name, int value)
    {
        SetParameter(name, String.valueOf(value));
    }

    public void SetNotificationListener(SIPNotificationListener listener)
    {
        profile.listener = listener;
    }

    /** Opens the stack and registers with serveraddress as username/password. */
    public void Start()
    {
        profile.start(false);
    }

    public void Call(int line, String number)
    {
        profile.call(line, number, -1, 2, 2);
    }

    public void Accept(int line)
    {
        profile.accept(line, -1, 0, -2, -2);
    }

    public void Hangup()
    {
        Hangup(-1);
    }

    /** True when a call was ended. */
    public boolean Hangup(int line)
    {
        return profile.hangup(line, "");
    }

    public void Mute(int line, boolean mute)
    {
        profile.mute(line, -1, mute);
    }

    public void SetSpeakerMode(boolean on)
    {
        profile.setSpeakerMode(on);
    }

    /** The other party of a line's call: the caller of an incoming call, the number called. */
    public String GetCallerID(int line)
    {
        return profile.getCallerId(line, 0);
    }

    /** The oldest waiting notification, or "" when none waits. */
    public String GetNotificationsSync()
    {
        return profile.poll();
    }
}
