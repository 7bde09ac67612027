package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's view of its calls for the API: how many are connected, and the one ringing.
 */
public class PacketListener
{
    private final SipEngine engine;

    public PacketListener(SipEngine engine)
    {
        this.engine = engine;
    }

    public int getConnectedCallCount()
    {
        int count = 0;
        for (MediaStream c : engine.calls())
            if (c.connected)
                count++;
        return count;
    }

    /** The ringing incoming call, or null. */
    public Object getIncomingCall()
    {
        return engine.ringing(-1);
    }
}
