/*
 * STAND-IN for the SIP stack vendor's tunnel server, which can't be had. TlsTransport's transport
 * types 3 (the HTTP tunnel), 4 and 5 (the framed streams, 5 through an HTTP CONNECT) reach it over
 * TLS. It answers a CONNECT, takes a stream's greeting (its key byte, then "WPSTREAM1\r\n") and from
 * then on reads the stream XORed with that key and writes its own XORed with its own, as
 * TlsTransport does. Each SIP message it reads (framed by its Content-Length) goes to the SIP server
 * over UDP from a port of this connection, with its Contact pointed at that port, so that the
 * server's replies and requests come back through the tunnel; each one goes to the app followed by
 * the segment marker "Da6A".
 */
package tunnel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelServer implements AutoCloseable
{
    private static final String GREETING = "WPSTREAM1\r\n";
    private static final byte KEY = 0x33;
    private static final Pattern LENGTH = Pattern.compile("(?im)^(?:content-length|l)\\s*:\\s*(\\d+)");
    private static final Pattern CONTACT = Pattern.compile("(?im)^((?:contact|m)\\s*:[^\\r\\n]*?sips?:(?:[^@>;\\s]+@)?)[^;>\\s]+");

    private final ServerSocket server;
    private final InetSocketAddress sip;

    /** Listens with TLS on host:port (0: any free one) with the key of a JKS key store; SIP goes to sipHost:sipPort. */
    public TunnelServer(String host, int port, String sipHost, int sipPort, String keyStore, String password) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        sip = new InetSocketAddress(sipHost, sipPort);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "tunnel-client").start();
                } catch (Exception e) {
                    // closed
                }
            }
        }, "tunnel-server");
        accept.setDaemon(true);
        accept.start();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    private void serve(Socket client)
    {
        try (Socket connection = client; DatagramSocket udp = new DatagramSocket(0, sip.getAddress())) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            byte[] clientKey = {0};
            Thread back = new Thread(() -> {
                byte[] buffer = new byte[65535];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        byte[] frame = Arrays.copyOf(buffer, packet.getLength() + 4);
                        System.arraycopy("Da6A".getBytes(StandardCharsets.US_ASCII), 0, frame, packet.getLength(), 4);
                        synchronized (out) {
                            out.write(clientKey[0] != 0 ? xor(frame, frame.length, KEY) : frame);
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // the connection ended
                }
            }, "tunnel-back");
            back.setDaemon(true);
            back.start();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[65535];
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.write(buffer, 0, n);
                byte[] raw = pending.toByteArray();
                int used = 0;
                while (used < raw.length) {
                    String text = new String(raw, used, raw.length - used, StandardCharsets.ISO_8859_1);
                    if (text.startsWith("CONNECT ")) {
                        int end = text.indexOf("\r\n\r\n");
                        if (end < 0)
                            break;
                        used += end + 4;
                        synchronized (out) {
                            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                        continue;
                    }
                    // a greeting comes as it is; the first one sets the key (the app answers ours with another)
                    if (text.length() > GREETING.length() && text.startsWith(GREETING, 1)) {
                        if (clientKey[0] == 0) {
                            clientKey[0] = raw[used];
                            synchronized (out) {
                                out.write(((char) KEY + GREETING).getBytes(StandardCharsets.US_ASCII));
                                out.flush();
                            }
                        }
                        used += GREETING.length() + 1;
                        continue;
                    }
                    // one byte a character, so that the Content-Length counts in both
                    String message = new String(clientKey[0] != 0 ? xor(Arrays.copyOfRange(raw, used, raw.length), raw.length - used, clientKey[0]) : Arrays.copyOfRange(raw, used, raw.length), StandardCharsets.ISO_8859_1);
                    // keep-alives between messages
                    int start = 0;
                    while (start < message.length() && message.charAt(start) <= ' ')
                        start++;
                    int head = message.indexOf("\r\n\r\n", start);
                    if (head < 0) {
                        used += start == message.length() ? start : 0;
                        break;
                    }
                    Matcher length = LENGTH.matcher(message.substring(start, head));
                    int end = head + 4 + (length.find() ? Integer.parseInt(length.group(1)) : 0);
                    if (end > message.length())
                        break;
                    String sipMessage = CONTACT.matcher(message.substring(start, end)).replaceAll("$1" + sip.getAddress().getHostAddress() + ":" + udp.getLocalPort());
                    byte[] data = sipMessage.getBytes(StandardCharsets.ISO_8859_1);
                    udp.send(new DatagramPacket(data, data.length, sip));
                    used += end;
                }
                pending.reset();
                pending.write(raw, used, raw.length - used);
            }
        } catch (Exception e) {
            // the connection ended
        }
    }

    private static byte[] xor(byte[] data, int length, byte key)
    {
        for (int i = 0; i < length; i++)
            data[i] ^= key;
        return data;
    }

    @Override
    public void close() throws Exception
    {
        server.close();
    }
}
