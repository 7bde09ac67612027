/*
 * Runs the broadcast API from end to end as a printed walkthrough with no assertions, so a reader
 * can watch what the stack answers. send builds each command with BroadcastApiTest.request, a
 * function name, a fresh requestid and string extras. It then drains the stack's notification
 * queue, printing every line, until the APIRESULT carrying that requestid shows up. listen only
 * prints for a fixed span. The single test keeps its sections in order because each relies on the
 * state left by the ones before: credentials before Start, a registered stack before calls, and a
 * connected call before hold, conference and transfer. AppHost.phone drives the peers 4444 and
 * 4445 between commands.
 */
package com.lanmelio.jvoip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import com.lanmelio.mizudroid.sipstack.JsBridge;
import com.lanmelio.mizudroid.sipstack.VideoCallActivity;
import com.lanmelio.mizudroid.sipstack.VideoCallFragment;

import ralleren.ncs.AppHost;
import tunnel.TunnelServer;
import upload.UploadServer;

/**
 * Drives the SIP stack as another app would: each command is a broadcast Intent to BroadcastAPI,
 * and each APIRESULT (and the other notifications) is printed. Run sip/start first, then
 * mvn -q test -Dtest=BroadcastApiExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastApiExample
{
    private final Context app = RuntimeEnvironment.getApplication();
    private final SipStack stack = new SipStack();
    /**
     * Counts the commands sent so that each gets its own requestid, which is how send recognises
     * its own APIRESULT among the other notifications.
     */
    private int requests;

    /** Sends one command, its extras as name, value pairs, and prints what the stack says until its result. */
    private void send(String function, String... extras) throws Exception
    {
        // The counter is incremented before use, so the first command carries requestid 1, and the
        // lambda below reads the same field to match it.
        Intent intent = BroadcastApiTest.request(app).putExtra("function", function).putExtra("requestid", ++requests);
        // Extras come as name, value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        AppHost.waitFor(() -> {
            // An empty string from GetNotificationsSync ends the drain; the lambda then returns
            // false, so AppHost.waitFor asks again until the result arrives or the 3000 given to
            // it runs out.
            for (String event; !(event = stack.GetNotificationsSync()).isEmpty(); ) {
                System.out.println(event);
                // The trailing comma keeps requestid 1 from matching "APIRESULT,12,...". Results
                // of other commands and any other notification are printed but do not end the
                // wait.
                if (event.startsWith("APIRESULT," + requests + ","))
                    return true;
            }
            return false;
        }, 3000);
    }

    /** Prints the stack's notifications for a while. */
    private void listen(long millis) throws Exception
    {
        AppHost.waitFor(() -> {
            for (String event; !(event = stack.GetNotificationsSync()).isEmpty(); )
                System.out.println(event);
            // Always false, so the wait runs for the whole span given and prints whatever arrives
            // during it.
            return false;
        }, millis);
    }

    @Test
    public void run() throws Exception
    {
        // The stack must be initialised before the first broadcast, because every send reads its
        // notifications through this same object.
        stack.Init(app);
        AppHost.microphone();
        // This server holds AppHost.serverPort() until it is stopped below, before the page server
        // of the video section binds the same port.
        UploadServer uploads = new UploadServer(AppHost.serverPort(), Paths.get("target/uploads"));
        System.out.println("-- settings and credentials");
        send("SetParameter", "param", "loglevel", "value", "5");
        send("GetParameter", "param", "loglevel");
        send("SetCredentials", "server", "127.0.0.1", "username", "050037", "password", "x7x3x0");
        send("GetConfigHash");
        System.out.println("-- the stack's life");
        send("Start");
        // Start answers before registration ends, so the registration notices only appear during
        // this listen.
        listen(1500);
        send("MightStop");
        send("GuiStarted");
        send("ServerInit", "address", "127.0.0.1");
        System.out.println("-- registration and accounts");
        send("IsRegistered");
        send("IsRegisteredEx");
        send("IsOnline");
        send("RegisterEx", "accounts", "127.0.0.1,050038,x7x3x0");
        listen(1500);
        send("GetAccountRegStateString", "username", "050038");
        send("GetRegFailReason");
        System.out.println("-- lines and calls");
        send("Call", "peer", "050001");
        listen(1000);
        // The peer 4444 accepts the call that was placed to 050001 just above; the listen that
        // follows prints its connect notice.
        AppHost.phone(4444, "accept", "");
        listen(1500);
        send("GetLineDetails", "line", "1");
        send("Hold", "hold", "true");
        send("GetLineStatusText");
        send("HoldChange");
        send("Conf", "peer", "050099");
        listen(1000);
        AppHost.phone(4445, "accept", "");
        listen(1500);
        send("GetCurrentConnectedCallCount");
        send("Hangup", "line", "2");
        send("Transfer", "line", "1", "peer", "050099");
        listen(1500);
        AppHost.phone(4445, "hangup", "");
        send("GetLastCallDetails");
        // The peer now dials this stack, which gives GetCallerID and Forward an incoming call to
        // act on.
        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        listen(1500);
        send("GetCallerID");
        send("Forward", "peer", "050099");
        listen(1500);
        AppHost.phone(4444, "hangup", "");
        System.out.println("-- the call's audio: AudioRecorderThread sends the microphone's tone, AudioOutput plays the phone's");
        send("SetParameter", "param", "vadmode", "value", "1");
        // FILENAME in the URL is replaced by each file's name, as the HTTPGet of /ride.txt after
        // SaveFileRemote shows.
        send("SetParameter", "param", "uploadurl", "value", "http://127.0.0.1:" + AppHost.serverPort() + "/FILENAME");
        // Recording is switched on before the call so that the call's audio is written and
        // RecFiles_Upload has files to send.
        send("Record", "record", "1");
        send("Call", "peer", "050001");
        listen(1000);
        AppHost.phone(4444, "accept", "");
        listen(2500);
        send("IsSpeaking");
        send("VAD");
        send("Dtmf", "dtmf", "12#");
        send("Mute", "mute", "true");
        send("IsMuted");
        send("Mute", "mute", "false");
        send("SetVolume", "dev", "0", "volume", "25");
        send("GetVolume", "dev", "0");
        send("SetAudioDevice", "dev", "1", "devicename", "speaker");
        send("GetAudioDevice", "dev", "1");
        send("AudioDevice");
        send("VoiceRecord", "startstop", "0");
        send("Hangup");
        System.out.println("-- the recordings, to the upload server (stubs/servers/upload)");
        send("RecFiles_Upload");
        listen(1500);
        send("RecFiles_Del");
        System.out.println("-- messages, presence, headers, HTTP and files, contacts and lists, device facts, licence");
        send("SendChat", "peer", "050099", "message", "car 12 is outside");
        AppHost.phone(4445, "message", "on my way");
        listen(1000);
        AppHost.phone(4444, "presence_online", "");
        send("CheckPresence", "userlist", "050001");
        listen(1000);
        send("GetContactPresence", "name", "050001");
        send("SetSIPHeader", "hdr", "X-Ride: 1003");
        send("GetSIPHeader", "hdr", "Server");
        send("SaveFileRemote", "filename", "ride.txt", "content", "ride 1003");
        send("HTTPGet", "url", "http://127.0.0.1:" + AppHost.serverPort() + "/ride.txt");
        send("SaveFile", "filename", "notes.txt", "content", "gate code 42");
        send("LoadFile", "filename", "notes.txt");
        send("AddContact", "params", "Dispatch,sip:050001@127.0.0.1,,1");
        send("GetContacts");
        send("AddToBlacklist", "str", "050077");
        send("GetMySIPURI");
        send("EnterLicKey", "lickey", "ABCD-EFGH-IJKL");
        // Stopped here so that the port is free when the page server binds it.
        uploads.server.stop(0);
        System.out.println("-- status and notifications");
        send("GetStatus");
        send("GetGlobalStatus");
        send("RequestStatus");
        send("TestEcho", "echo", "hello");
        send("extcmd_version");
        System.out.println("-- the transports: TLS, TCP, then through the tunnel server (stubs/servers/tunnel) the HTTP tunnel and the two framed streams, a call over each");
        // One key store serves two purposes: the stack's certstorepath and the tunnel server's own
        // TLS.
        String keys = new File("target/sip/server.jks").getAbsolutePath();
        send("SetParameter", "param", "certstorepath", "value", keys);
        // The tunnel server is given port 0 and reports the port it uses through tunnel.port(),
        // which the settings and the third row below use.
        TunnelServer tunnel = new TunnelServer("127.0.0.1", 0, "127.0.0.1", 5060, keys, "KEYSTORE_PASSWORD");
        send("SetParameter", "param", "tunnelport", "value", "" + tunnel.port());
        send("SetParameter", "param", "streamcipher", "value", "1");
        // Each row pairs a transport value with the server address handed to SetCredentials; only
        // the third row names the tunnel's port.
        String[][] transports = {{"2", "127.0.0.1:5061"}, {"1", "127.0.0.1"}, {"3", "127.0.0.1:" + tunnel.port()}, {"4", "127.0.0.1"}, {"5", "127.0.0.1"}};
        for (String[] transport : transports) {
            // The stack is stopped before the transport changes, and the listen gives the stop
            // time to finish before the new settings and Start.
            send("Stop");
            listen(1500);
            send("SetParameter", "param", "transport", "value", transport[0]);
            send("SetCredentials", "server", transport[1], "username", "050037", "password", "x7x3x0");
            send("Start");
            listen(1500);
            send("HTTPKeepAlive");
            send("Call", "peer", "050001");
            listen(1000);
            AppHost.phone(4444, "accept", "");
            listen(1500);
            send("Hangup");
            AppHost.phone(4444, "hangup", "");
        }
        tunnel.close();
        System.out.println("-- the video call screen on the stand-in web phone page (stubs/servers/webphone); Robolectric's WebView runs"
                + " no JavaScript, so the page's calls to the screen's JsBridge are made here as the page makes them");
        UploadServer pages = new UploadServer(AppHost.serverPort(), Paths.get("stubs/servers/webphone"));
        send("SetParameter", "param", "webphoneurl", "value", "http://127.0.0.1:" + AppHost.serverPort() + "/index.html");
        send("SoftphoneVideoCall", "peer", "050001");
        // Robolectric records the Intent of the activity that SoftphoneVideoCall started but does
        // not launch it, so the screen is built from that Intent here; setup runs its lifecycle up
        // to resume.
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        send("GetVideoEndpoint");
        // The bridge is read back from the shadow WebView under the name the page uses, and the
        // page's calls are then made on it directly.
        JsBridge page = (JsBridge) shadowOf(VideoCallFragment.instance.webView).getJavascriptInterface("AndroidWebphoneJsInterface");
        page.jstoandroidPutToDebugLog("4", "web phone page loaded for 050001");
        page.jstoandroidEvents("STATUS,1,CallConnect,050001");
        page.jstoandroidEvents("CDR,1,050001,10");
        page.jstoandroidEvents("[HANGUP]_050001");
        // The hang-up notice closes the screen eight seconds later, so the main looper is advanced
        // by eight seconds before finishing is printed.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        listen(500);
        System.out.println("video call screen closed: " + screen.isFinishing());
        pages.server.stop(0);
        // Stop comes before Exit, which ends the stack so that nothing keeps running once the test
        // returns.
        send("Stop");
        send("Exit");
    }
}
