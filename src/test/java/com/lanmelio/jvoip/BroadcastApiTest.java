/*
 * Checks each command of the broadcast API by its asserted result, against SIP peers that are
 * already running and that AppHost.phone drives. Each test gets a new SipStack from init, after
 * the static engine is cleared. init also registers a ShadowAudioTrack listener that keeps the
 * mean level of the last played frame in played, and exit broadcasts Exit and hangs up both peers.
 * api broadcasts a command with typed extras and returns the text of its APIRESULT after the
 * function name. Every other notification it meets is kept in events, where event later finds and
 * removes it. Audio checks read the peers' logs and decoded dumps under target/sip and measure
 * tones with a DFT per frame (tone) or the Goertzel filter (power).
 */
package com.lanmelio.jvoip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lanmelio.mizudroid.sipstack.JsBridge;
import com.lanmelio.mizudroid.sipstack.PcmUtil;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.VideoCallActivity;
import com.lanmelio.mizudroid.sipstack.VideoCallFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ralleren.ncs.AppHost;
import nat.NatServer;
import tunnel.TunnelServer;
import upload.UploadServer;

/** The stack's Intent API, as another app's broadcast reaches it, against the SIP peers of sip/start. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiTest
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Notifications that were not the awaited APIRESULT. They stay here across api calls, so that
     * event also finds notices that arrived during earlier commands.
     */
    private final List<String> events = new ArrayList<>();
    private SipStack stack;
    /**
     * Gives each command a distinct requestid; the APIRESULT is matched by the prefix
     * "APIRESULT,<requestid>,".
     */
    private int requests;
    /** The mean absolute sample of the last frame played to AudioTrack. */
    private volatile int played;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        long sum = 0;
        // Walks the buffer two bytes per 16-bit sample; the i + 1 bound skips a trailing odd byte.
        for (int i = 0; i + 1 < data.length; i += 2)
            sum += Math.abs(PcmUtil.readSample(i, data));
        // Math.max keeps an empty or one-byte buffer from dividing by zero. For example, 320 bytes
        // whose 160 samples sum to 320000 give 2000, the threshold that the call tests wait to
        // exceed.
        played = (int) (sum / Math.max(1, data.length / 2));
    };

    @Before
    public void init()
    {
        // SipEngine.instance is static, and some tests leave it set or clear it themselves, so it
        // is reset before the new stack's Init.
        SipEngine.instance = null;
        stack = new SipStack();
        stack.Init(app);
        // The listener registry is static, so exit removes this listener; otherwise listeners from
        // earlier tests would still be writing played.
        ShadowAudioTrack.addAudioDataListener(speaker);
        AppHost.microphone();
    }

    @After
    public void exit() throws Exception
    {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The result of Exit is ignored because some tests have already exited the stack
        // themselves.
        api("Exit");
        // Both peers are hung up so that a call a failed test left open cannot ring into the next
        // test.
        AppHost.phone(4444, "hangup", "");
        AppHost.phone(4445, "hangup", "");
    }

    /** A broadcast for BroadcastAPI, as another app sends it. */
    static Intent request(Context app)
    {
        // The action is BroadcastAPI's class name and the component is set explicitly, so the
        // broadcast goes to that receiver. BroadcastApiExample reuses this method.
        return new Intent(BroadcastAPI.class.getName()).setComponent(new ComponentName(app, BroadcastAPI.class));
    }

    /** Broadcasts a command with its extras (name, value pairs) and returns its APIRESULT, or null for none. */
    private String api(String function, Object... extras)
    {
        // Each command gets the next requestid, which prefix matches below.
        Intent intent = request(app).putExtra("function", function).putExtra("requestid", ++requests);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // The extra's type follows the Java type of the value: Integer and Boolean become int
            // and boolean extras, and anything else is cast to String. Tests pass "line" both as 1
            // and as "1" to cover both forms.
            if (value instanceof Integer)
                intent.putExtra((String) extras[i], (Integer) value);
            else if (value instanceof Boolean)
                intent.putExtra((String) extras[i], (Boolean) value);
            else
                intent.putExtra((String) extras[i], (String) value);
        }
        app.sendBroadcast(intent);
        // The queue is read right after AppHost.idle() with no waiting, so a command whose result
        // comes later, such as Stop or CheckConnection, yields null here.
        AppHost.idle();
        String prefix = "APIRESULT," + requests + ",";
        // Draining stops at the matching result, and notifications queued after it stay in the
        // stack for the next read.
        for (String event; !(event = stack.GetNotificationsSync()).isEmpty(); ) {
            if (event.startsWith(prefix))
                return event.substring(event.indexOf(',', prefix.length()) + 1);
            events.add(event);
        }
        // Null means no APIRESULT was queued for this requestid when the queue ran dry.
        return null;
    }

    /** Waits for an event of the stack that starts with this text. */
    private boolean event(String start) throws InterruptedException
    {
        // The default wait is 15000 ms, for notices that depend on SIP round trips and
        // registration.
        return event(start, 15000);
    }

    private boolean event(String start, long millis) throws InterruptedException
    {
        // New notifications are first moved into events. removeIf then drops every stored event
        // with this start, not only the first, and is true when it removed any; otherwise waitFor
        // tries again.
        return AppHost.waitFor(() -> {
            for (String event; !(event = stack.GetNotificationsSync()).isEmpty(); )
                events.add(event);
            return events.removeIf(event -> event.startsWith(start));
        }, millis);
    }

    /** The strength of a tone in a WAV of 16-bit PCM at 8 kHz, summed over its 20 ms frames: what the line heard comes a packet at a time. */
    private static double tone(byte[] wav, int hz)
    {
        double strength = 0;
        // Starts after the 44-byte header of a canonical WAV and steps 320 bytes at a time, which
        // is 160 samples or 20 ms at 8 kHz; a final partial frame is skipped.
        for (int frame = 44; frame + 320 <= wav.length; frame += 320) {
            double re = 0, im = 0;
            for (int n = 0; n < 160; n++) {
                // Little-endian: the low byte is masked to 0..255, the high byte keeps its sign
                // through the shift, and the short cast yields a signed 16-bit sample.
                int sample = (short) ((wav[frame + 2 * n] & 0xFF) | wav[frame + 2 * n + 1] << 8);
                // One DFT bin at hz for the frame; at 440 Hz the 160 samples hold 8.8 cycles.
                re += sample * Math.cos(2 * Math.PI * hz * n / 8000);
                im += sample * Math.sin(2 * Math.PI * hz * n / 8000);
            }
            // Magnitudes are summed, not complex values, so a phase that differs from frame to
            // frame cannot cancel the total.
            strength += Math.hypot(re, im);
        }
        return strength;
    }

    /**
     * Reads the peer's whole log as UTF-8 from target/sip; an I/O failure becomes an
     * AssertionError, so a missing log fails the test even inside a waitFor lambda.
     */
    private static String log(String phone)
    {
        try {
            return new String(Files.readAllBytes(Paths.get("target/sip/" + phone + ".log")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns an empty array while the log file does not exist, so a waitFor that polls it keeps
     * trying instead of throwing.
     */
    private byte[] readLog()
    {
        try {
            return Files.readAllBytes(Paths.get(app.getFilesDir().getPath(), "sipstack.log"));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Only text the peer logged after the length taken as from counts, so lines with the same text
     * from an earlier step do not satisfy the check.
     */
    private boolean phoneSays(String phone, int from, String text) throws InterruptedException
    {
        return AppHost.waitFor(() -> log(phone).substring(from).contains(text));
    }

    /** The power at a frequency of 160 samples of 8 kHz PCM from byte offset at (Goertzel). */
    private static double power(byte[] pcm, int at, double frequency)
    {
        // Goertzel with coefficient k = 2cos(2πf/8000) over 160 samples, which gives a resolution
        // of 8000/160 = 50 Hz per bin.
        double k = 2 * Math.cos(2 * Math.PI * frequency / 8000), s1 = 0, s2 = 0;
        for (int i = 0; i < 160; i++) {
            // Each sample is read little-endian from at + 2i, so at is a byte offset and 320 bytes
            // are consumed.
            double s0 = PcmUtil.readSample(at + 2 * i, pcm) + k * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // s1² + s2² − k·s1·s2 is the squared magnitude at the frequency after the last sample.
        return s1 * s1 + s2 * s2 - k * s1 * s2;
    }

    private void startRegistered() throws Exception
    {
        // The credentials must be set before Start; the tests that follow rely on a registered
        // stack.
        assertEquals("true", api("SetCredentials", "server", "127.0.0.1", "username", "050037", "password", "x7x3x0"));
        assertEquals("true", api("Start"));
        // Start's true only confirms that the start began, so the wait for the Registered notice
        // is what proves registration.
        assertTrue(event("STATUS,-1,Registered"));
    }

    @Test
    public void theStacksLifeAndSettings() throws Exception
    {
        // A parameter set one by one reads back as the same text.
        assertEquals("true", api("SetParameter", "param", "codecs", "value", "PCMU"));
        assertEquals("PCMU", api("GetParameter", "param", "codecs"));
        // SetParameters takes name=value lines separated by CRLF.
        assertEquals("true", api("SetParameters", "parameters", "loglevel=5\r\nfileloglevel=2"));
        // The hash taken before the credentials and the start must differ from the one read after
        // them.
        String hash = api("GetConfigHash");
        startRegistered();
        assertNotEquals(hash, api("GetConfigHash"));
        assertEquals("true", api("Start2"));
        assertEquals("true", api("MightStop"));
        assertEquals("OK: gui started understood", api("GuiStarted"));
        // ServerInit accepts an address that includes a port.
        assertEquals("true", api("ServerInit", "address", "127.0.0.1:9999"));
        // After ReStart the stack registers again, which the next wait confirms.
        assertEquals("true", api("ReStart"));
        assertTrue(event("STATUS,-1,Registered"));
        // the start's server lookup task keeps the server's address
        assertTrue(AppHost.waitFor(() -> SipEngine.instance.resolvedServers.contains("127.0.0.1,")));
        // Stop and Exit run as tasks (AsyncTaskThread)
        assertEquals(null, api("Stop"));
        // Stop's unregistration completes later, so IsRegistered is polled until it reports false.
        assertTrue(AppHost.waitFor(() -> "false".equals(api("IsRegistered"))));
        assertEquals("true", api("ClearCredentials"));
        // Without credentials Start refuses.
        assertEquals("false", api("Start"));
        api("Exit");
        // Once the stack has exited, commands produce no APIRESULT at all, so api returns null.
        assertTrue(AppHost.waitFor(() -> api("GetLine") == null));
        // LogThread wrote the log file, and flushed it as it stopped
        assertTrue(AppHost.waitFor(() -> new String(readLog(), StandardCharsets.UTF_8).contains("APIRESULT,")));
        // the start's licence task asked the licence server, which refuses: the stack runs unlicensed (1)
        assertTrue(new String(readLog(), StandardCharsets.UTF_8).contains("licence check: 1"));
    }

    @Test
    public void registersAccountsAndReportsTheirState() throws Exception
    {
        // The md5 extra is the digest hash of "user:realm:password", as used by HTTP digest
        // authentication; the realm is sent alongside it.
        assertEquals("true", api("SetCredentialsMD5", "server", "127.0.0.1", "username", "050037",
                "md5", SipEngine.md5("050037:127.0.0.1:x7x3x0"), "realm", "127.0.0.1"));
        assertEquals("true", api("RegisterNoParam"));
        assertTrue(event("STATUS,-1,Registered"));
        assertEquals("true", api("IsRegistered"));
        assertEquals("2", api("IsRegisteredEx"));
        assertEquals("true", api("IsOnline"));
        // Accounts are separated by ';' and each is server,user,password. The second one carries a
        // wrong password so that it fails.
        assertEquals("true", api("RegisterEx", "accounts", "127.0.0.1,050038,x7x3x0;127.0.0.1,050099,wrong"));
        // Extra accounts register after the command returns, so their state is polled.
        assertTrue(AppHost.waitFor(() -> "1".equals(api("GetAccountRegState", "username", "050038"))));
        assertTrue(AppHost.waitFor(() -> "Failed (Authentication failed)".equals(api("GetAccountRegStateString", "username", "050099"))));
        // An account that was never added answers -1.
        assertEquals("-1", api("GetAccountRegState", "username", "050077"));
        // with waitfor 1 the command unregisters every account, the one named and the main one
        assertEquals("true", api("Unregister", "account", "050038", "server", "127.0.0.1", "waitfor", 1));
        assertEquals("3", api("GetAccountRegState", "username", "050038"));
        assertEquals("false", api("IsRegistered"));
        // added again with another display name, AccountManager merges it and it registers again
        assertEquals("true", api("RegisterEx", "accounts", "127.0.0.1,050038,x7x3x0,,Second"));
        assertTrue(AppHost.waitFor(() -> "1".equals(api("GetAccountRegState", "username", "050038"))));
        assertEquals("true", api("Register", "server", "127.0.0.1", "username", "050037", "password", "wrong"));
        // The failure arrives as a notice, and GetRegFailReason repeats its text.
        assertTrue(event("STATUS,-1,Authentication failed"));
        assertEquals("Authentication failed", api("GetRegFailReason"));
        // a good one after it starts from the unregistered state, in which calls come again
        assertEquals("true", api("Register", "server", "127.0.0.1", "username", "050037", "password", "x7x3x0"));
        // A good Register after a failure first passes through Registering from the unregistered
        // state.
        assertTrue(event("STATUS,-1,Registering,Unregistered"));
        assertTrue(event("STATUS,-1,Registered"));
        assertEquals("true", api("NewUser", "user", "050038"));
        // An empty user name is refused.
        assertEquals("false", api("NewUser", "user", ""));
    }

    @Test
    public void registersAndCallsOverEachTransport() throws Exception
    {
        // TLS to kamailio's 5061, then TCP to its 5060: its requests come to the TcpServer (TLS with sip/start's key store);
        // then through the stand-in tunnel server: the HTTP tunnel, a framed stream with its key, one through a CONNECT
        String keys = new File("target/sip/server.jks").getAbsolutePath();
        // The key store path is set before any start so that the TLS rows can use it.
        assertEquals("true", api("SetParameter", "param", "certstorepath", "value", keys));
        try (TunnelServer tunnel = new TunnelServer("127.0.0.1", 0, "127.0.0.1", 5060, keys, "KEYSTORE_PASSWORD")) {
            assertEquals("true", api("SetParameter", "param", "tunnelport", "value", "" + tunnel.port()));
            assertEquals("true", api("SetParameter", "param", "streamcipher", "value", "1"));
            // Each row pairs a transport value with the server handed to SetCredentials; only the
            // third row carries the tunnel's port.
            String[][] transports = {{"2", "127.0.0.1:5061"}, {"1", "127.0.0.1"}, {"3", "127.0.0.1:" + tunnel.port()}, {"4", "127.0.0.1"}, {"5", "127.0.0.1"}};
            for (String[] transport : transports) {
                assertEquals("true", api("SetParameter", "param", "transport", "value", transport[0]));
                assertEquals("true", api("SetCredentials", "server", transport[1], "username", "050037", "password", "x7x3x0"));
                assertEquals("true", api("Start"));
                assertTrue(transport[0], event("STATUS,-1,Registered"));
                // String.compareTo works on these single-digit values: "2".compareTo("3") is
                // negative, so HTTPKeepAlive must answer false for the first two rows and true for
                // the last three.
                assertEquals(String.valueOf(transport[0].compareTo("3") >= 0), api("HTTPKeepAlive"));
                // The dispatcher log's length is taken now, so that phoneSays only sees what this
                // row's call writes.
                int before = log("dispatcher").length();
                assertEquals("true", api("Call", "peer", "050001"));
                assertTrue(event("STATUS,1,Ringing"));
                AppHost.phone(4444, "accept", "");
                assertTrue(event("STATUS,1,CallConnect,050001"));
                // the phone took the ACK of its 200
                assertTrue(transport[0], phoneSays("dispatcher", before, "Call established"));
                // A mean level above 2000 shows that the far end's audio reached AudioTrack over
                // this transport.
                assertTrue(AppHost.waitFor(() -> played > 2000));
                assertEquals("true", api("Hangup"));
                AppHost.phone(4444, "hangup", "");
                // Stop completes later, so the loop waits for IsRegistered to turn false before it
                // changes the transport.
                api("Stop");
                assertTrue(AppHost.waitFor(() -> "false".equals(api("IsRegistered"))));
            }
        } finally {
            // streamCipher is static and was set to 1 above; resetting it keeps later tests from
            // inheriting it, even after a failure.
            SipEngine.streamCipher = 0;
        }
    }

    @Test
    public void messagesGoBothWays() throws Exception
    {
        startRegistered();
        // the customer's phone took it: its 200 came back (baresip prints no message it gets)
        assertEquals("true", api("SendChat", "peer", "050099", "message", "car 12 is outside"));
        // The last received SIP message is the peer's answer to the MESSAGE, and its text names
        // the peer's software.
        assertTrue(api("GetLastRecSIPMessage").contains("baresip"));
        // the composing notice reaches the phone, which takes no such body (415)
        assertEquals("false", api("SendChatIsComposing", "peer", "050099"));
        assertTrue(api("GetLastRecSIPMessage").startsWith("SIP/2.0 415"));
        // A message to an unknown user is answered false.
        assertEquals("false", api("SendChat", "peer", "050555", "message", "nobody"));
        // the customer's phone writes to its contact, the app
        AppHost.phone(4445, "message", "on my way");
        // The peer's message arrives as a CHAT notice of the form sender,text.
        assertTrue(event("CHAT,050099,on my way"));
        // INFO goes into a call: none, none sent
        assertEquals("false", api("Info", "msg", "ping"));
    }

    @Test
    public void sipHeadersAndSdpFieldsGoIntoTheCallAndAreReadBack() throws Exception
    {
        startRegistered();
        // Headers set here are added to the next outgoing INVITE.
        assertEquals("true", api("SetSIPHeader", "hdr", "X-Ride: 1003"));
        assertEquals("true", api("SetSIPHeader", "hdr", "X-Old: 1"));
        // An empty value removes the header that was set under that name, which is why X-Old is
        // missing from the INVITE checked below.
        assertEquals("true", api("SetSIPHeader", "hdr", "X-Old:"));
        assertEquals("true", api("SetSDPField", "field", "a=label:ride"));
        assertEquals("true", api("Call", "peer", "050001"));
        assertTrue(event("STATUS,1,Ringing"));
        // Read while the call rings, so the INVITE is the one that was just sent.
        String invite = api("GetLastSentInvite");
        assertTrue(invite.contains("X-Ride: 1003\r\n") && !invite.contains("X-Old") && invite.contains("a=label:ride\r\n"));
        AppHost.phone(4444, "accept", "");
        assertTrue(event("STATUS,1,CallConnect,050001"));
        // Headers and SDP fields of the connected call are read per line, here with line given as
        // an int.
        assertTrue(api("GetSIPHeader", "line", 1, "hdr", "Server").startsWith("baresip"));
        assertEquals("PCMU/8000", api("GetSDPField", "line", 1, "field", "a=rtpmap:0"));
        // With dir 0 the message returned is the 200 answer received from the phone.
        assertTrue(api("GetSIPMessage", "line", 1, "dir", 0).startsWith("SIP/2.0 200"));
        // an INFO goes through the call to the phone, which takes no text in one (488)
        assertEquals("false", api("Info", "msg", "ping"));
        // The line is passed as a String here; the answer to the INFO is read back per line.
        assertTrue(api("GetLastRecSIPMessage", "line", "1").startsWith("SIP/2.0 488"));
        assertEquals("true", api("Hangup"));
    }

    @Test
    public void presenceIsWatchedBothWays() throws Exception
    {
        startRegistered();
        // Presence must be switched on before CheckPresence subscribes.
        assertEquals("true", api("SetParameter", "param", "presence", "value", "true"));
        // the dispatcher's phone tells its presence
        AppHost.phone(4444, "presence_online", "");
        assertEquals("true", api("CheckPresence", "userlist", "050001"));
        assertTrue(event("PRESENCE,050001,open"));
        // The state reported in the PRESENCE notice can also be read on demand by contact name.
        assertEquals("open", api("GetContactPresence", "name", "050001"));
        // this user watches itself: its status goes out to its watchers, and a change comes again
        assertEquals("true", api("SetPresenceStatus", "status", "driving"));
        assertEquals("driving", api("GetPresenceStatus"));
        assertEquals("true", api("CheckPresence", "userlist", "050037"));
        assertTrue(event("PRESENCE,050037,open,driving"));
        assertEquals("true", api("SetPresenceStatus", "status", "offline"));
        assertTrue(event("PRESENCE,050037,closed"));
        // GetContactPresenceStr gives the same state as text after the status went offline.
        assertEquals("closed", api("GetContactPresenceStr", "name", "050037"));
        // the phone has no BLF (dialog events): it refuses
        assertEquals("false", api("CheckBLF", "userlist", "050001"));
        assertEquals("true", api("Unsubscribe"));
        // ended in its dialog: the phone's next change comes no more
        AppHost.phone(4444, "presence_offline", "");
        // The peer's change is given 3000 ms; event must come back false because no notice
        // matching the prefix arrives.
        assertFalse(event("PRESENCE,050001", 3000));
    }

    @Test
    public void httpAndFilesGoToTheServerAndBack() throws Exception
    {
        // A new temporary directory per run, so files from earlier runs cannot satisfy the checks.
        Path stored = Files.createTempDirectory("files");
        UploadServer server = new UploadServer(AppHost.serverPort(), stored);
        try {
            String base = "http://127.0.0.1:" + AppHost.serverPort() + "/";
            // FILENAME in the URL is replaced by each file's name, which is how ride.txt ends up
            // at base + ride.txt.
            assertEquals("true", api("SetParameter", "param", "uploadurl", "value", base + "FILENAME"));
            assertEquals("true", api("SaveFileRemote", "filename", "ride.txt", "content", "ride 1003"));
            assertEquals("ride 1003", api("LoadFileRemoteSync", "filename", "ride.txt"));
            // A file the server lacks yields no APIRESULT by the time api reads the queue, so the
            // result is null.
            assertNull(api("LoadFileRemoteSync", "filename", "none.txt"));
            assertEquals("ride 1003", api("HTTPGet", "url", base + "ride.txt"));
            // HTTPPost's result is not checked; the file the server stored is checked instead.
            api("HTTPPost", "url", base + "posted.txt", "data", "fare 24.90");
            assertEquals("fare 24.90", new String(Files.readAllBytes(stored.resolve("posted.txt")), StandardCharsets.UTF_8));
            assertEquals("true", api("HTTPReqAsync", "url", base + "ride.txt", "data", ""));
            // An asynchronous request answers at once and later delivers an ANSWER notice holding
            // both the body and the URL.
            assertTrue(event("ANSWER,RESULT:ride 1003, REQUEST:" + base + "ride.txt,EOFANSWER"));
            assertEquals("true", api("LoadFileRemote", "filename", "posted.txt"));
            assertTrue(event("ANSWER,RESULT:fare 24.90,"));
            // SaveFile and LoadFile work on local files, apart from the upload URL.
            assertEquals("true", api("SaveFile", "filename", "notes.txt", "content", "gate code 42"));
            assertEquals("gate code 42", api("LoadFile", "filename", "notes.txt"));
        } finally {
            // The server is stopped in finally so that the port is free for the next test that
            // binds it.
            server.server.stop(0);
        }
    }

    @Test
    public void contactsAndABlacklistedCaller() throws Exception
    {
        assertEquals("true", api("AddContact", "params", "Dispatch,sip:050001@127.0.0.1,,1"));
        // A second contact with an existing name is refused, even with another address.
        assertEquals("false", api("AddContact", "params", "Dispatch,sip:050002@127.0.0.1,,"));
        assertEquals("true", api("SetContactPhone", "name", "Dispatch", "param", "+4512345678"));
        // SetContactSIP on a name that does not exist yet creates the contact.
        assertEquals("true", api("SetContactSIP", "name", "Customer", "param", "sip:050099@127.0.0.1"));
        // Each contact is name,SIP URI,phone,speed dial followed by \n; empty fields stay as empty
        // commas.
        assertEquals("Dispatch,sip:050001@127.0.0.1,+4512345678,1\nCustomer,sip:050099@127.0.0.1,,\n", api("GetContacts"));
        assertEquals("1", api("GetContactSpeedDial", "name", "Dispatch"));
        assertEquals("true", api("SetContactName", "name", "Customer", "param", "Rider"));
        // After the rename the contact is found only under its new name.
        assertEquals("Rider,sip:050099@127.0.0.1,,", api("GetContact", "name", "Rider"));
        assertEquals("true", api("DelContact", "name", "Dispatch"));
        assertEquals("false", api("DelContact", "name", "Dispatch"));
        // A contact that was deleted gives no result at all.
        assertNull(api("GetContactPhone", "name", "Dispatch"));
        // a caller on the blacklist is declined: no call rings
        startRegistered();
        assertEquals("true", api("SetBlacklist", "str", "050077"));
        assertEquals("true", api("AddToBlacklist", "str", "050001"));
        // SetBlacklist replaces the list, AddToBlacklist appends, and the list reads back
        // comma-separated in that order.
        assertEquals("050077,050001", api("GetBlacklist"));
        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        // The ACK comes after the stack's final answer to the blacklisted INVITE, so waiting for
        // it means the refusal is over.
        assertTrue(AppHost.waitFor(() -> api("GetLastRecSIPMessage").startsWith("ACK ")));
        // The line stays idle (0), as it does after a call ends.
        assertEquals("0", api("GetLineStatus", "line", 1));
    }

    @Test
    public void deviceFactsAndTheLicenceCheck() throws Exception
    {
        startRegistered();
        assertEquals("sip:050037@127.0.0.1", api("GetMySIPURI"));
        assertTrue(api("GetLogPath").endsWith("sipstack.log"));
        // AddLog takes its level as an int extra.
        assertEquals("true", api("AddLog", "level", 1, "text", "driver note"));
        // the licence server refuses every key: the stack stays unlicensed, and may ask for a key
        assertEquals("false", api("EnterLicKey", "lickey", "ABCD-EFGH-IJKL"));
        assertEquals("true", api("CanShowLicKeyUserInput"));
        assertEquals("true", api("HasLicenseLimit"));
    }

    @Test
    public void theVideoScreenOpensFromItsCommandAndTheStandInPageIsServed() throws Exception
    {
        UploadServer pages = new UploadServer(AppHost.serverPort(), Paths.get("stubs/servers/webphone"));
        try {
            String page = "http://127.0.0.1:" + AppHost.serverPort() + "/index.html";
            // The page is fetched directly first, to prove the server serves it and that it names
            // the JavaScript interface the bridge uses.
            assertTrue(stack.GetGUtilityObj().httpRequest(page, "").contains("AndroidWebphoneJsInterface"));
            assertEquals("true", api("SetParameter", "param", "webphoneurl", "value", page));
            assertEquals("true", api("SetParameter", "param", "webviewcodeversion", "value", "12"));
            // Setting the static field to 0 makes version 12 newer than the last one seen, so the
            // first screen must clear the cache. The second screen at the end finds 12 already
            // recorded and does not clear it.
            VideoCallFragment.webviewCodeVersion = 0;
            assertEquals("true", api("SoftphoneVideoCall", "peer", "050001"));
            // Robolectric does not launch the activity, so it is built from the Intent the command
            // started.
            VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            WebView web = VideoCallFragment.instance.webView;
            // The peer is appended to the page URL as ?destination=, and GetVideoEndpoint reports
            // the same URL.
            assertEquals(page + "?destination=050001", shadowOf(web).getLastLoadedUrl());
            assertEquals(page + "?destination=050001", api("GetVideoEndpoint"));
            // a newer page code version than the last: the cache is cleared, once
            assertTrue(shadowOf(web).wasClearCacheCalled());
            // the page's events reach the engine; its hang-up notice closes the screen eight seconds later
            JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidWebphoneJsInterface");
            bridge.jstoandroidEvents("STATUS,1,CallConnect,050001");
            assertTrue(event("STATUS,1,CallConnect,050001"));
            bridge.jstoandroidEvents("[HANGUP]_050001");
            // Seven seconds must leave the screen open and the eighth must close it; this pins the
            // delay between seven and eight seconds of main looper time.
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            assertFalse(screen.isFinishing());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(screen.isFinishing());
            assertEquals("true", api("SoftphoneVideoCall", "peer", "050099"));
            // A second call opens a new screen, which replaces the fragment instance read next.
            Robolectric.buildActivity(VideoCallActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            assertFalse(shadowOf(VideoCallFragment.instance.webView).wasClearCacheCalled());
            assertEquals("true", api("StopVideo"));
        } finally {
            pages.server.stop(0);
        }
    }

    @Test
    public void natKeepAliveAsksTheNatServer() throws Exception
    {
        // A NAT server that is given no mapped address, for the plain keep-alive.
        try (NatServer server = new NatServer("127.0.0.1", 0, null, 0)) {
            assertEquals("true", api("NATKeepAlive", "server", server.address()));
        }
        // the check's finding is the engine's field, read back as a setting: a new port toward the server, a symmetric NAT
        try (NatServer symmetric = new NatServer("127.0.0.1", 0, "198.51.100.8", 5)) {
            assertEquals("true", api("NATKeepAlive", "server", symmetric.address()));
            assertEquals("0", api("GetParameter", "param", "nattype"));
        }
        // An address with no NAT server answering makes the keep-alive report false.
        assertEquals("false", api("NATKeepAlive", "server", "127.0.0.1:9"));
        // natServer is static, so it is cleared so that later tests do not keep the address used
        // here.
        SipEngine.natServer = "";
    }

    @Test
    public void placesHoldsAndTransfersACall() throws Exception
    {
        startRegistered();
        // hung up here while it rings, the call ends with its notice, as at every other end
        assertEquals("true", api("Call", "peer", "050001"));
        assertTrue(event("STATUS,1,Ringing"));
        assertEquals("true", api("Hangup"));
        assertTrue(event("STATUS,1,CallDisconnect"));
        assertEquals("true", api("Call", "peer", "050001"));
        assertTrue(event("STATUS,1,Ringing"));
        // Line status values as this file asserts them: 2 while an outgoing call rings, 1 while an
        // incoming one rings, 0 when idle.
        assertEquals("2", api("GetLineStatus"));
        AppHost.phone(4444, "accept", "");
        assertTrue(event("STATUS,1,CallConnect,050001"));
        assertEquals("true", api("IsInCall"));
        // the phone's 440 Hz tone reaches AudioTrack through AudioOutput
        assertTrue(AppHost.waitFor(() -> played > 2000));
        assertEquals("1", api("GetCurrentConnectedCallCount"));
        // A line's call id maps back to the same line.
        String callId = api("LineToCallID", "line", 1);
        assertEquals("1", api("CallIDToLine", "callid", callId));
        // Line details begin line,callid,direction,peer.
        assertTrue(api("GetLineDetails", "line", 1).startsWith("1," + callId + ",out,050001,"));
        assertEquals("050001", api("GetCallerID"));

        // the phone's 200 to the re-INVITE makes Hold true
        assertEquals("true", api("Hold", "hold", "true"));
        assertEquals("true", api("IsOnHold"));
        assertEquals("Hold", api("GetLineStatusText"));
        // HoldChange toggles the state, so the held call is taken off hold.
        assertEquals("true", api("HoldChange"));
        assertEquals("false", api("IsOnHold"));

        // The customer log's length before the transfer, so only what the transfer causes counts.
        int customer = log("customer").length();
        assertEquals("true", api("Transfer", "peer", "050099"));
        assertTrue(event("STATUS,1,Transfer,050099"));
        assertTrue(phoneSays("customer", customer, "050001"));
        assertEquals("0", api("GetLineStatus", "line", 1));
        assertTrue(api("GetLastCallDetails").contains(",Transferred,"));
    }

    @Test
    public void sendsTheCallsAudioAndDtmfThroughTheRecorder() throws Exception
    {
        startRegistered();
        // VAD is switched on before the call, so IsSpeaking and VAD below have data to report.
        assertEquals("true", api("SetParameter", "param", "vadmode", "value", "1"));
        int before = log("dispatcher").length();
        assertEquals("true", api("Call", "peer", "050001"));
        assertTrue(event("STATUS,1,Ringing"));
        AppHost.phone(4444, "accept", "");
        assertTrue(event("STATUS,1,CallConnect,050001"));
        // Three seconds of call fill the phone's decoded dump with enough audio for the one-second
        // window read below.
        Thread.sleep(3000);
        // the phone hears the tone: what it decoded (its sndfile dump) crosses zero 2000 times a second
        File[] dumps = new File("target/sip").listFiles((dir, name) -> name.endsWith("-dec.wav"));
        Arrays.sort(dumps);
        byte[] heard = Files.readAllBytes(dumps[dumps.length - 1].toPath());
        int crossings = 0;
        // The last 16000 bytes are 8000 samples, one second at 8 kHz. A 1 kHz tone crosses zero
        // twice per cycle, which gives the 2000 expected, within 40.
        for (int i = heard.length - 16000; i < heard.length - 2; i += 2)
            if ((PcmUtil.readSample(i, heard) < 0) != (PcmUtil.readSample(i + 2, heard) < 0))
                crossings++;
        assertEquals(2000, crossings, 40);
        // VAD: the tone is speech on this side, and the phone's tone on the other
        assertEquals("true", api("IsSpeaking"));
        assertEquals("true,true", api("VAD", "line", 1));
        // an RFC 2833 event, which the phone reports
        assertEquals("true", api("Dtmf", "line", 1, "dtmf", "5"));
        assertTrue(phoneSays("dispatcher", before, "received event: '5' (end=1)"));
        // inband (dtmfmode 1): the key's two tones, 770 and 1336 Hz, take the microphone's place
        assertEquals("true", api("SetParameter", "param", "dtmfmode", "value", "1"));
        assertEquals("true", api("Dtmf", "line", 1, "dtmf", "5"));
        Thread.sleep(800);
        heard = Files.readAllBytes(dumps[dumps.length - 1].toPath());
        boolean tones = false;
        // Each 320-byte frame of the last second is tested; one frame where both key tones are ten
        // times stronger than the 1000 Hz microphone tone is enough.
        for (int at = heard.length - 16000; at < heard.length - 320; at += 320)
            tones |= power(heard, at, 1336) > 10 * power(heard, at, 1000) && power(heard, at, 770) > 10 * power(heard, at, 1000);
        assertTrue(tones);
        // the microphone's volume at 0: the phone hears silence
        assertEquals("true", api("SetVolume", "dev", 0, "volume", 0, "line", 1));
        assertEquals("0", api("GetVolume", "dev", 0, "line", 1));
        Thread.sleep(1000);
        heard = Files.readAllBytes(dumps[dumps.length - 1].toPath());
        // The last 4000 bytes are 2000 samples, 250 ms, and every one of them must stay below 100
        // in magnitude.
        for (int i = heard.length - 4000; i < heard.length - 1; i += 2)
            assertTrue(Math.abs(PcmUtil.readSample(i, heard)) < 100);
        // the playback device and its volume
        assertEquals("true", api("SetAudioDevice", "dev", 1, "devicename", "speaker"));
        assertEquals("speaker", api("GetAudioDevice", "dev", 1));
        // The playback volume is set on dev 1 without a line and reads back as 100.
        assertEquals("true", api("SetVolume", "dev", 1, "volume", 100));
        assertEquals("100", api("GetVolume", "dev", 1));
        assertEquals("true", api("AudioDevice"));
        // AudioDevice reports the devices in an AUDIODEVICE notice, with the speaker chosen above.
        assertTrue(event("AUDIODEVICE,default,speaker"));
        // muted, the call sends nothing: what the phone receives falls to 0 bit/s
        assertEquals("true", api("Mute", "line", 1, "mute", true));
        assertEquals("true", api("IsMuted", "line", 1));
        // Only log lines written after the mute count, so an earlier zero rate cannot pass the
        // check.
        int muted = log("dispatcher").length();
        assertTrue(phoneSays("dispatcher", muted, "/0 (bit/s)"));
    }

    @Test
    public void recordsACallAndUploadsTheRecording() throws Exception
    {
        Path received = Files.createTempDirectory("uploads");
        UploadServer server = new UploadServer(AppHost.serverPort(), received);
        try {
            startRegistered();
            assertEquals("true", api("SetParameter", "param", "uploadurl", "value", "http://127.0.0.1:" + AppHost.serverPort() + "/FILENAME"));
            // Recording is switched on before the call, so the call's audio is written to the
            // recordings directory.
            assertEquals("true", api("Record", "record", 1));
            assertEquals("true", api("Call", "peer", "050001"));
            assertTrue(event("STATUS,1,Ringing"));
            AppHost.phone(4444, "accept", "");
            assertTrue(event("STATUS,1,CallConnect"));
            // One second of connected call gives the recording a body larger than the 8000 bytes
            // required below.
            Thread.sleep(1000);
            assertEquals("true", api("Hangup", "line", 1));
            assertEquals("true", api("RecFiles_Upload"));
            // the server stores a WAV of the call
            assertTrue(AppHost.waitFor(() -> received.toFile().list().length == 1));
            byte[] wav = Files.readAllBytes(received.resolve(received.toFile().list()[0]));
            File[] recorded = new File(app.getFilesDir(), "recordings").listFiles();
            // The uploaded bytes must equal the local recording exactly.
            assertArrayEquals(Files.readAllBytes(recorded[0].toPath()), wav);
            // both sides: the driver's 1 kHz and the phone's 440 Hz
            assertTrue(wav.length > 8000 && tone(wav, 440) > tone(wav, 1000) / 10);
            assertEquals("true", api("RecFiles_Del"));
            // RecFiles_Del empties the recordings directory.
            assertEquals(0, new File(app.getFilesDir(), "recordings").list().length);
        } finally {
            server.server.stop(0);
        }
    }

    @Test
    public void answersRefusesAndForwardsIncomingCalls() throws Exception
    {
        startRegistered();
        // The last sent INVITE is saved before any incoming call, so that it can be shown
        // unchanged afterwards.
        String sent = api("GetLastSentInvite");
        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        assertTrue(event("STATUS,1,Ringing,050001"));
        assertEquals("1", api("GetLineStatus"));
        // the INVITE's text as it came; the last one sent stays apart
        assertTrue(api("GetLastRecInvite").startsWith("INVITE sip:050037@127.0.0.1"));
        assertTrue(api("GetLastRecInvite").contains("\r\nVia: SIP/2.0/UDP 127.0.0.1"));
        assertEquals(sent, api("GetLastSentInvite"));
        assertEquals("050001", api("GetCallerID", "line", 1));
        int before = log("dispatcher").length();
        // The reason text goes out with the 603 refusal, as the phone's log shows, and is kept as
        // the line's disconnect reason.
        assertEquals("true", api("RejectEx", "line", 1, "reasontext", "Driving"));
        assertTrue(phoneSays("dispatcher", before, "603 Driving"));
        assertEquals("Driving", api("GetDiscReasonText", "line", "1"));

        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        assertTrue(event("STATUS,1,Ringing,050001"));
        int customer = log("customer").length();
        // Forward answers the ringing call with a 302 toward 050099.
        assertEquals("true", api("Forward", "peer", "050099"));
        // the dispatcher's phone follows the 302 to the customer
        assertTrue(phoneSays("customer", customer, "Incoming call from:  sip:050001@127.0.0.1"));
        AppHost.phone(4444, "hangup", "");
        // The dispatcher log's length is taken before the third call, so the reset message checked
        // below comes from this call.
        before = log("dispatcher").length();

        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        assertTrue(event("STATUS,1,Ringing,050001"));
        assertEquals("true", api("Accept"));
        assertTrue(event("STATUS,1,CallConnect"));
        // Hangup with an empty reason text still ends the connected call.
        assertEquals("true", api("Hangup", "reasontext", ""));
        assertTrue(phoneSays("dispatcher", before, "Connection reset by peer"));
        // With no call left, Reject has nothing to refuse and answers false.
        assertEquals("false", api("Reject"));
    }

    @Test
    public void joinsTwoLinesInAConference() throws Exception
    {
        startRegistered();
        assertEquals("true", api("Call", "peer", "050001"));
        assertTrue(event("STATUS,1,Ringing"));
        AppHost.phone(4444, "accept", "");
        assertTrue(event("STATUS,1,CallConnect"));
        assertEquals("true", api("Conf", "peer", "050099"));
        assertTrue(event("STATUS,2,Ringing"));
        AppHost.phone(4445, "accept", "");
        assertTrue(event("STATUS,2,CallConnect,050099"));
        assertTrue(event("STATUS,1,Conference"));
        assertEquals("2", api("GetCurrentConnectedCallCount"));
        // GetStatus joins the registration and each line's state with CRLF.
        assertEquals("STATUS,-1,Registered\r\nSTATUS,1,Speaking\r\nSTATUS,2,Speaking", api("GetStatus"));
        assertEquals("true", api("SetLine", "line", 1));
        assertEquals("1", api("GetLine"));
        String second = api("LineToCallID", "line", 2);
        assertEquals(second, api("NextCallID", "callid", api("LineToCallID", "line", 1)));
        // SetLineEx takes a call id, not a line number, in its line extra.
        assertEquals("true", api("SetLineEx", "line", second));
        assertEquals("2", api("GetLine"));
        assertEquals("true", api("ConfEx", "line", 2, "add", false));
        assertTrue(event("STATUS,2,Speaking"));
        assertEquals("true", api("Hangup", "line", 2));
        // Both lines are hung up, the second first.
        assertEquals("true", api("Hangup", "line", 1));
    }

    @Test
    public void statusNotificationsAndTests() throws Exception
    {
        startRegistered();
        assertEquals("STATUS,-1,Registered,lines=0,connected=0", api("GetGlobalStatus"));
        // Sent outside api, with no requestid; the STATUS notice it queues is what
        // GetNotifications returns next.
        app.sendBroadcast(request(app).putExtra("function", "RequestStatus"));
        AppHost.idle();
        assertEquals("STATUS,-1,Registered", api("GetNotifications"));
        // PollSync answers false here, with the RequestStatus notice already collected.
        assertEquals("false", api("PollSync"));
        assertEquals("hello", api("TestEcho", "echo", "hello"));
        assertTrue(api("Test").startsWith("OK: started true, registered true"));
        assertEquals("OK: version: 66 eov", api("extcmd_version"));
        assertEquals("\u042a\u0439\u043d\u0443-\u0437\u0433o-\u0417a\u011fr\u0131", api("TestEncoded"));

        // CheckConnection asks the server at once (NetworkCheckThread's check)
        long heard = SipEngine.instance.lastReceiveTime;
        // The result comes later from a task, so api sees none; the new receive time below proves
        // the server answered.
        assertEquals(null, api("CheckConnection"));
        assertTrue(AppHost.waitFor(() -> SipEngine.instance.lastReceiveTime > heard));

        // a listener hears on the main thread (NotificationsMainThreadHandler)
        List<Boolean> onMain = new ArrayList<>();
        // The listener records only the Registered notice, and for it whether it ran on the main
        // looper.
        stack.SetNotificationListener(new SIPNotificationListener() {
            @Override
            public void onAll(SIPNotification notification)
            {
                if (notification.toString().equals("STATUS,-1,Registered"))
                    onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // requestStatus is called from a new thread, so a true entry shows that the notice reached
        // the main looper. Exactly one entry is required.
        new Thread(() -> SipEngine.instance.profile.requestStatus()).start();
        assertTrue(AppHost.waitFor(() -> onMain.equals(List.of(true))));
    }

    @Test
    public void parsesTheCommandAndItsParameters()
    {
        // An unknown function is named as api_ followed by the lower-cased name, so "NoSuch"
        // becomes api_nosuch, and that prefixed form is accepted directly.
        assertEquals("ERROR: no such function api_nosuch", api("NoSuch"));
        assertEquals("hi", api("api_testecho", "echo", "hi"));
        // param0 names the command when function is absent, and the next params fill its parameters in order
        Intent byPosition = request(app).putExtra("param0", "TestEcho")
                .putExtra("param1", "positional").putExtra("requestid", 77);
        app.sendBroadcast(byPosition);
        AppHost.idle();
        // The whole notification, read raw, shows the APIRESULT layout that api strips: requestid,
        // function name, result.
        assertEquals("APIRESULT,77,api_testecho,positional", stack.GetNotificationsSync());
        assertEquals("true", api("SetLine", "line", "3"));
        assertEquals("3", api("GetLine"));
        // SetLine without a line extra is refused.
        assertEquals("false", api("SetLine"));
        // An int value is stored and reads back as the text "5".
        assertEquals("true", api("SetParameter", "param", "x", "value", 5));
        assertEquals("5", api("GetParameter", "param", "x"));
        assertEquals("false", api("IsMuted"));
        // "no" does not count as a boolean true or false value for mute, so the command is
        // refused.
        assertEquals("false", api("Mute", "mute", "no"));
        // apiResults is static; at 0 no APIRESULT is queued, so api returns null, and it is set
        // back to 1 before the next command.
        SipEngine.apiResults = 0;
        assertEquals(null, api("GetLine"));
        SipEngine.apiResults = 1;
        // With no engine the command produces no result either.
        SipEngine.instance = null;
        assertEquals(null, api("GetLine"));
    }
}
