package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's view of its channels: its calls for the API (how many are connected, the one
 * ringing) and its registrations for AccountManager.
 */
public class PacketListener
{
    public final SipEngine engine;
    /** The connected calls, as the last packet found them. */
    public volatile int activeCalls;
    /** The engine's receiving thread, once it runs. */
    public volatile Thread worker;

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

    /**
     * A packet from any transport (UDP, TlsTransport, a TcpServerClient): SIP goes to the engine;
     * false when it was no SIP message.
     */
    public boolean handlePacket(String address, int port, byte[] data, int length, int localPort, int security, Object a, Object b, TlsTransport tls, TcpServerClient client)
    {
        try {
            return engine.onPacket(SipEngine.bytesToString(length, data), new java.net.InetSocketAddress(address, port));
        } catch (Exception e) {
            engine.logException(4, "handle packet", e);
            return false;
        } finally {
            activeCalls = getConnectedCallCount();
        }
    }

    /** A command of the transports: each (46 after a reconnect) registers the channel again. */
    public void sendCommand(int command, MediaStream chan, int channelid, String target, String reason, String user, String server, boolean now)
    {
        register(command, chan, channelid, target, reason, user, server, now);
    }

    /** The ringing incoming call, or null. */
    public Object getIncomingCall()
    {
        return engine.ringing(-1);
    }

    /** The main account's registration. */
    public MediaStream getCurrentChannel()
    {
        return engine.sipClient;
    }

    /** A registration by its place (the main one for -1), or null. */
    public MediaStream getChannel(int channelid, boolean create)
    {
        java.util.List<MediaStream> channels = engine.registrations();
        return channelid < 0 ? engine.sipClient : channelid < channels.size() ? channels.get(channelid) : null;
    }

    /** Registers a channel again, or the main account (with the settings) when none is given. */
    public void register(int type, MediaStream chan, int channelid, String target, String reason, String user, String server, boolean now)
    {
        engine.log(5, "EVENT,register: " + reason, false);
        if (chan != null)
            engine.reregister(chan);
        else
            engine.reregister();
    }

    /** Registers the main account again after the delay, when the account manager changed it. */
    public void schedule(String reason, long delayms)
    {
        new Thread(() -> {
            SipEngine.sleepMs((int) delayms);
            register(5, null, -1, "", reason, "", "", true);
        }, "SipEngine-schedule").start();
    }
}
