package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Sends the port knocks the delayed startup task makes, over UDP from a local port. */
public class PortKnocker
{
    public final SipEngine engine;
    public int mode;
    private DatagramSocket socket;

    public PortKnocker(SipEngine engine)
    {
        this.engine = engine;
    }

    /** Opens the socket on port (0 any); returns its local port, or 0 when it cannot. */
    public int start(int port)
    {
        try {
            socket = new DatagramSocket(port);
            return socket.getLocalPort();
        } catch (Exception e) {
            engine.logException(3, "portknock start", e);
            return 0;
        }
    }

    public void send(int port, String ip, String message)
    {
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (Exception e) {
            engine.logException(3, "portknock send", e);
        }
    }

    public void close()
    {
        if (socket != null)
            socket.close();
    }
}
