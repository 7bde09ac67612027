package com.lanmelio.jvoip;

import android.content.Context;

import com.lanmelio.mizudroid.sipstack.SipEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The SIP stack's API: set the parameters (serveraddress, username, password), Start() registers,
 * then one call line (-1 or 1) is placed, answered, muted and hung up. Notifications go to the
 * listener when one is set, else they wait for GetNotificationsSync().
 */
public class SipStack
{
    private Context context;
    private final Map<String, String> parameters = new HashMap<>();
    private final ConcurrentLinkedQueue<String> notifications = new ConcurrentLinkedQueue<>();
    private SIPNotificationListener listener;
    private SipEngine engine;
    /** The stack that last started: one per process, so a new Start ends the one before. */
    private static SipStack started;

    public void Init(Context context)
    {
        this.context = context;
    }

    public void SetParameter(String name, String value)
    {
        parameters.put(name.toLowerCase(), value);
    }

    public void SetParameter(String name, int value)
    {
        SetParameter(name, String.valueOf(value));
    }

    public void SetNotificationListener(SIPNotificationListener listener)
    {
        this.listener = listener;
    }

    /** A stack that a newer Start has replaced says nothing more. */
    private void notify(String line)
    {
        if (engine != null && started != this)
            return;
        SIPNotificationListener current = listener;
        if (current != null)
            current.onAll(new SIPNotification(line));
        else
            notifications.add(line);
    }

    /** Opens the stack and registers with serveraddress as username/password. */
    public void Start()
    {
        if (engine != null)
            return;
        if (parameters.getOrDefault("serveraddress", "").isEmpty() || parameters.getOrDefault("username", "").isEmpty()) {
            notify("ERROR,serveraddress and username must be set");
            return;
        }
        synchronized (SipStack.class) {
            if (started != null)
                started.engine.stop();
            started = this;
        }
        engine = new SipEngine(context, this::notify);
        engine.start(parameters.get("serveraddress"), parameters.get("username"), parameters.getOrDefault("password", ""));
    }

    public void Call(int line, String number)
    {
        if (engine == null)
            notify("ERROR,SipStack not started");
        else
            engine.call(number);
    }

    public void Accept(int line)
    {
        if (engine != null)
            engine.accept();
    }

    public void Hangup()
    {
        Hangup(-1);
    }

    /** True when a call was ended. */
    public boolean Hangup(int line)
    {
        return engine != null && engine.hangup();
    }

    public void Mute(int line, boolean mute)
    {
        if (engine != null)
            engine.mute(mute);
    }

    public void SetSpeakerMode(boolean on)
    {
        if (engine != null)
            engine.speaker(on);
    }

    /** The other party of the current call: the caller of an incoming call, the number called. */
    public String GetCallerID(int line)
    {
        return engine == null ? "" : engine.callerId();
    }

    /** The oldest waiting notification, or "" when none waits. */
    public String GetNotificationsSync()
    {
        String next = notifications.poll();
        return next == null ? "" : next;
    }
}
