/*
 * STAND-IN for the SIP stack vendor's NAT server, which can't be had. It answers NatChecker's UDP
 * probe ("GG2") with the address and port it saw the probe come from, as "mapped address is
 * <ip>:<port>;". On this machine a probe comes from a loopback address, which NatChecker ignores as
 * no public one: a NAT in front of the server is played by giving the public address it shows and
 * how far it moves the port (0: the same port, as a cone NAT keeps it; another: a new mapping, as a
 * symmetric NAT makes one for each server).
 */
package nat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class NatServer implements AutoCloseable
{
    private final DatagramSocket socket;

    /** Answers on host:port (port 0: any free one); natAddress null shows the sender's own address. */
    public NatServer(String host, int port, String natAddress, int portShift) throws Exception
    {
        socket = new DatagramSocket(port, InetAddress.getByName(host));
        Thread serve = new Thread(() -> {
            byte[] buffer = new byte[1600];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                    socket.receive(probe);
                    if (!new String(buffer, 0, probe.getLength(), StandardCharsets.US_ASCII).startsWith("GG2"))
                        continue;
                    String seen = (natAddress != null ? natAddress : probe.getAddress().getHostAddress()) + ":" + (probe.getPort() + portShift);
                    byte[] answer = ("mapped address is " + seen + ";").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        }, "NatServer");
        serve.setDaemon(true);
        serve.start();
    }

    /** host:port, as the natserver setting takes it. */
    public String address()
    {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    @Override
    public void close()
    {
        socket.close();
    }
}
