package com.lanmelio.mizudroid.sipstack;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nat.NatServer;

/** The rules the stack's transports rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransportRulesTest
{
    private final SipEngine engine = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });

    @After
    public void clearNatSettings()
    {
        SipEngine.natServer = SipEngine.natServer2 = "";
        SipEngine.natDetectMode = 0;
    }

    @Test
    public void natCheckerJudgesTheNatServersAnswers() throws Exception
    {
        // a NAT that keeps the port: one answer decides, and the NAT is no trouble
        try (NatServer cone = new NatServer("127.0.0.1", 0, "198.51.100.7", 0)) {
            assertTrue(engine.natKeepAlive(cone.address()));
            assertEquals(-1, engine.natType);
            assertTrue(engine.publicAddresses.contains("198.51.100.7"));
        }
        // a new port toward the server: a symmetric NAT (type 0)
        try (NatServer symmetric = new NatServer("127.0.0.1", 0, "198.51.100.8", 5)) {
            assertTrue(engine.natKeepAlive(symmetric.address()));
            assertEquals(0, engine.natType);
        }
        // detect mode 2: two servers showing the same address and port confirm it (type 2), and it is the public one
        // (a new engine, so that nothing of the checks before carries over)
        SipEngine.natDetectMode = 2;
        SipEngine confirming = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });
        try (NatServer first = new NatServer("127.0.0.1", 0, "198.51.100.9", 0); NatServer second = new NatServer("127.0.0.2", 0, "198.51.100.9", 0)) {
            SipEngine.natServer2 = second.address();
            assertTrue(confirming.natKeepAlive(first.address()));
            assertEquals(2, confirming.natType);
            assertEquals("198.51.100.9", confirming.publicAddress);
            assertEquals(confirming.natLocalPort, confirming.publicPort);
        }
        // a private or loopback answer is no public address: nothing is taken from it
        SipEngine engine2 = new SipEngine(RuntimeEnvironment.getApplication(), notification -> { });
        try (NatServer local = new NatServer("127.0.0.1", 0, null, 0); NatServer lan = new NatServer("127.0.0.2", 0, "192.168.1.20", 0)) {
            SipEngine.natServer2 = lan.address();
            assertTrue(engine2.natKeepAlive(local.address()));
            assertEquals("", engine2.publicAddress);
            assertTrue(engine2.publicAddresses.isEmpty());
        }
    }

    @Test
    public void streamsAreCutIntoMessages()
    {
        List<String> got = new ArrayList<>();
        TlsTransport transport = new TlsTransport(new PacketListener(engine) {
            @Override
            public boolean handlePacket(String address, int port, byte[] data, int length, int localPort, int security, Object a, Object b, TlsTransport tls, TcpServerClient client)
            {
                got.add(new String(data, 0, length, UTF_8));
                return true;
            }
        });
        String first = "MESSAGE sip:050001@127.0.0.1 SIP/2.0\r\nContent-Length: 5\r\n\r\nhello";
        String second = "OPTIONS sip:050001@127.0.0.1 SIP/2.0\r\nl: 0\r\n\r\n";
        // TCP and TLS: by the Content-Length (or its short form), two in one read, the second cut in two
        byte[] stream = (first + second).getBytes(UTF_8);
        transport.receiveData(stream.length - 10, stream);
        assertEquals(Arrays.asList(first), got);
        transport.receiveData(10, Arrays.copyOfRange(stream, stream.length - 10, stream.length));
        assertEquals(Arrays.asList(first, second), got);
        // the tunnel: each message ends at the marker, wherever the reads cut
        got.clear();
        engine.transportType = 3;
        stream = (first + "Da6A" + second + "Da6A").getBytes(UTF_8);
        transport.processPacket(20, stream);
        transport.processPacket(stream.length - 20, Arrays.copyOfRange(stream, 20, stream.length));
        assertEquals(Arrays.asList(first, second), got);
    }

    @Test
    public void tlsFallsBackToAVersionThePlatformHas()
    {
        engine.tlsVersion = "TLSv9";
        TlsTransport transport = new TlsTransport(new PacketListener(engine));
        assertTrue(transport.initSocket(Proxy.NO_PROXY, "", 0, 0));
        assertEquals("TLSv1.2", transport.tlsVersion);
        assertNotNull(transport.socket);
    }
}
