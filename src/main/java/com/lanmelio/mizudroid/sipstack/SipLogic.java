package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's SIP logic as the stack's tasks reach it: the delayed startup task starts it, a
 * server address change restarts it, and the contact check posts it messages.
 */
public class SipLogic
{
    public final SipEngine engine;

    public SipLogic(SipEngine engine)
    {
        this.engine = engine;
    }

    /** Before the start: the settings take effect. */
    public void preInit()
    {
        engine.applyParameters();
    }

    public void start()
    {
        engine.start();
    }

    public void restart(int reason, boolean force)
    {
        engine.log(3, "EVENT,restart sip logic (" + reason + ")", false);
        engine.stop(true);
        engine.start();
    }

    /** A message to the logic; 27 is the contact check, which reaches the app as an event. */
    public void postMessage(int code, Object payload, int line, String a, String b, String c, String d, boolean async)
    {
        engine.sendEvent(code, "MESSAGE," + code + "," + line + "," + a + "," + b + "," + c + "," + d, false);
    }
}
