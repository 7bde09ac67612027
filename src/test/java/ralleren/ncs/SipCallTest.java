/*
 * Drives the app's SIP registration and calls against phones listening on 127.0.0.1. Each test
 * starts a host, waits for isSipRegistered, then places, answers and ends calls through the call
 * screen while AppHost.phone commands the phones at ports 4444 and 4445. Results are read from
 * toasts, the call screen's text views, the app's ncs_log.txt and each phone's log under
 * target/sip. Static fields of PortSip and AVL_Service outlive a test, so startApp clears
 * isCallFailed, and some tests set the server or the extension and password patterns before the
 * app starts.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import dispatch.DispatchServer;
import ralleren.ncs.voip.ScreenAV;
import ralleren.ncs.webhandler.PortSip;

/**
 * Against the real kamailio and baresip phones that sip/start runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest
{
    /**
     * Set by the tests that use them and released in stop, so a failing test still tears down.
     */
    private AppHost host;
    /**
     * Kept so stop can pause, stop and destroy a call screen the test left open.
     */
    private ActivityController<ScreenAV> callScreen;

    private void startApp()
    {
        // a new process starts with no failed call; an earlier test's call may have left it set
        PortSip.isCallFailed = false;
        host = new AppHost(true);
    }

    private boolean registered() throws InterruptedException
    {
        // Boolean.TRUE.equals treats a null registration value as not yet registered, so the wait
        // does not fail on null.
        return AppHost.waitFor(() -> Boolean.TRUE.equals(PortSip.portSipInstance.isSipRegistered.getValue()));
    }

    @After
    public void stop()
    {
        // The call screen goes down before the host, in activity lifecycle order.
        if (callScreen != null)
            callScreen.pause().stop().destroy();
        if (host != null)
            host.stop();
    }

    private ScreenAV openCallScreen() throws Exception
    {
        callScreen = host.openCallScreen();
        return callScreen.get();
    }

    private static String text(ScreenAV screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String log(String phone)
    {
        // Each phone writes its own log, named after it, relative to the working directory.
        return read("target/sip/" + phone + ".log");
    }

    private static String read(String path)
    {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // Rethrown unchecked because read is called inside the lambdas passed to waitFor,
            // which cannot throw a checked IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void registersTheDriversExtension() throws Exception
    {
        startApp();
        assertTrue(registered());
        // A successful registration is announced with exactly this toast text.
        assertEquals("SIP Registered Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception
    {
        // A password pattern the registrar refuses; the failure toast then carries the stack's
        // reason on a second line.
        AVL_Service.SIPPwdPattern = "y6y5y4";
        startApp();
        // The failure toast has a custom TextView as its view, so the wait is for such a toast
        // rather than for plain toast text.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof TextView));
        assertEquals("Sip Registration Failed\nAuthentication failed", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(PortSip.portSipInstance.isSipRegistered.getValue());
    }

    @Test
    public void anErrorFromTheStackIsAFailedRegistration() throws Exception
    {
        // An empty server address makes the stack refuse the registration with the error asserted
        // below; an idle is enough to see it.
        AVL_Service.SDAsteriskServer = "";
        startApp();
        AppHost.idle();
        assertEquals("Sip Registration Failed\nserveraddress and username must be set", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(PortSip.portSipInstance.isSipRegistered.getValue());
        // A failed registration must also leave incoming calls off.
        assertFalse(PortSip.portSipInstance.isIncomingCall);
    }

    @Test
    public void callsTheDispatcherMutesSpeaksAndHangsUp() throws Exception
    {
        startApp();
        assertTrue(registered());
        // the first tap asks for the call's permissions; the driver allows and taps again
        host.activity.get().findViewById(R.id.status_line).performClick();
        host.allow();
        host.activity.get().findViewById(R.id.status_line).performClick();
        ScreenAV screen = openCallScreen();
        assertEquals("Dispatcher", text(screen, R.id.caller_contact_name));
        // The phone at port 4444 accepts the driver's outgoing call; a status of 00:02 means the
        // call has run for two seconds.
        AppHost.phone(4444, "accept", "");
        assertTrue(AppHost.waitFor(() -> text(screen, R.id.caller_call_status).equals("00:02")));

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The call takes exclusive transient audio focus for its length.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        screen.findViewById(R.id.img_mic).performClick();
        ((ToggleButton) screen.findViewById(R.id.caller_speaker_button)).setChecked(true);
        assertTrue(audio.isSpeakerphoneOn());
        SeekBar volume = screen.findViewById(R.id.sb_volume_sip_calling);
        // The seek bar's progress becomes the voice-call stream volume one to one: progress 3
        // gives volume 3.
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Remembers the dispatcher log's length so the wait below looks only at text written after
        // the hang-up.
        int before = log("dispatcher").length();
        screen.findViewById(R.id.caller_hang_up_button).performClick();
        // The driver's hang-up finishes the screen and clears isCalling at once; only the phone's
        // report and the focus release need waiting for.
        assertTrue(screen.isFinishing());
        assertFalse(PortSip.portSipInstance.isCalling);
        // baresip's word for a BYE from the other side
        assertTrue(AppHost.waitFor(() -> log("dispatcher").substring(before).contains("session closed: Connection reset by peer")));
        // Ending the call must abandon the audio focus it took.
        assertTrue(AppHost.waitFor(() -> shadowOf(audio).getLastAbandonedAudioFocusRequest() != null));
    }

    @Test
    public void callsTheCustomerFromTheTripViewAndTheCustomerHangsUp() throws Exception
    {
        // A dispatch server on the host's port serves the sample trips, so the list has a customer
        // row to call from.
        DispatchServer server = new DispatchServer(AppHost.serverPort(), Paths.get("stubs/servers/trips.txt"));
        server.start();
        try {
            startApp();
            assertTrue(registered());
            // All rows must arrive before a row is tapped.
            assertTrue(AppHost.waitFor(() -> host.activity.get().tripAdapter.getItemCount() == server.trips.size()));
            // Two rounds: as with the dispatcher call, the first tap on the trip view's neutral
            // button asks for the call's permissions, which are then allowed, and the second
            // starts the call.
            for (int tap = 0; tap < 2; tap++) {
                host.row("1002").performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                host.allow();
            }
            ScreenAV screen = openCallScreen();
            assertEquals("Jane Doe", text(screen, R.id.caller_contact_name));
            // Port 4445 answers as the customer here.
            AppHost.phone(4445, "accept", "");
            assertTrue(AppHost.waitFor(() -> text(screen, R.id.caller_call_status).equals("00:01")));

            // The customer ending the call must close the call screen with no tap from the driver.
            AppHost.phone(4445, "hangup", "");
            assertTrue(AppHost.waitFor(screen::isFinishing));
        } finally {
            // Stops even when an assertion fails, so later tests can open the same port.
            server.stop(1000);
        }
    }

    @Test
    public void aCallFromTheDispatcherRingsAndIsAnswered() throws Exception
    {
        startApp();
        assertTrue(registered());
        // The dispatcher's phone dials the app's SIP address, so the app gets an incoming call.
        AppHost.phone(4444, "dial", "sip:050037@127.0.0.1");
        ScreenAV screen = openCallScreen();
        // For an incoming call the caller is shown in outGoingCall, and the answer button stays
        // visible until it is tapped.
        assertEquals("Dispatcher", text(screen, R.id.outGoingCall));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.caller_answer_button).getVisibility());
        screen.findViewById(R.id.caller_answer_button).performClick();
        assertTrue(AppHost.waitFor(() -> text(screen, R.id.caller_call_status).equals("00:01")));
        AppHost.phone(4444, "hangup", "");
        assertTrue(AppHost.waitFor(screen::isFinishing));
    }

    @Test
    public void anIncomingCallIsAnsweredByItselfWhenAutoAnswerIsOn() throws Exception
    {
        startApp();
        ((CabDispatch) CabDispatch.getContext()).autoAnswer = true;
        assertTrue(registered());
        AppHost.phone(4445, "dial", "sip:050037@127.0.0.1");
        ScreenAV screen = openCallScreen();
        // A call from port 4445 is shown by its number, where one from 4444 shows "Dispatcher".
        assertEquals("050099", text(screen, R.id.outGoingCall));
        assertTrue(AppHost.waitFor(() -> text(screen, R.id.caller_call_status).equals("00:01")));
        // With auto-answer, the answer button is gone once the call is connected.
        assertEquals(View.GONE, screen.findViewById(R.id.caller_answer_button).getVisibility());
        screen.findViewById(R.id.caller_hang_up_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallScreenClosedWhileItRingsActsOnNoLaterCall() throws Exception
    {
        startApp();
        ((CabDispatch) CabDispatch.getContext()).autoAnswer = true;
        assertTrue(registered());
        AppHost.phone(4445, "dial", "sip:050037@127.0.0.1");
        ScreenAV screen = openCallScreen();
        // Start of the seven-second window waited out below.
        long opened = System.currentTimeMillis();
        // the driver hangs up before it answers by itself, and Android destroys the finished screen
        screen.findViewById(R.id.caller_hang_up_button).performClick();
        // The test destroys the finished screen itself and clears the field, so stop does not
        // destroy it a second time.
        callScreen.pause().stop().destroy();
        callScreen = null;
        // a later call fails before a screen of its own opens
        String log = new File(host.app.getFilesDir(), "ncs_log.txt").getPath();
        // This call is expected to end with SIP CallDisconnect in the app log before any screen of
        // its own opens.
        PortSip.portSipInstance.callAJSipClient("059999");
        assertTrue(AppHost.waitFor(() -> read(log).contains("SIP CallDisconnect")));
        // Waits on a condition that never holds, so it only sleeps until seven seconds after the
        // screen opened; the answer button still visible afterwards shows the closed screen did
        // not answer by itself.
        AppHost.waitFor(() -> false, opened + 7000 - System.currentTimeMillis());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.caller_answer_button).getVisibility());
        // The later call's event found no call screen, was logged so, and marked the call failed.
        assertTrue(read(log).contains("call event with no call screen: false"));
        assertTrue(PortSip.isCallFailed);
    }

    @Test
    public void extensionAndPasswordComeFromThePatterns() throws Exception
    {
        // With the pattern "242" the app logs the extension it derived, 050012.
        AVL_Service.SIPExtPattern = "242";
        startApp();
        String log = read(new File(host.app.getFilesDir(), "ncs_log.txt").getPath());
        assertTrue(log, log.contains("SDAsteriskExt  -  050012"));

        AVL_Service.SIPExtPattern = "2";
        // A new PortSip is built on the running activity so the changed pattern is read again; a
        // one-character pattern is refused with a toast.
        new PortSip(host.activity.get());
        AppHost.idle();
        assertTrue(ShadowToast.showedToast("Invalid Sip Ext."));
    }

    @Test
    public void aFailedCallIsACallStateAndLeavesTheRegistration() throws Exception
    {
        startApp();
        assertTrue(registered());
        PortSip.portSipInstance.callAJSipClient("059999");
        assertTrue(AppHost.waitFor(() -> read(new File(host.app.getFilesDir(), "ncs_log.txt").getPath()).contains("SIP CallDisconnect")));
        // A failed call is a call state, not a registration failure: the last toast is still the
        // registered one and the state stays true.
        assertEquals("SIP Registered Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(PortSip.portSipInstance.isSipRegistered.getValue());
    }

    /** A registrar that rejects the first REGISTER with 503 and takes the ones after it. */
    private static DatagramSocket registrar() throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the test reads it back with
        // getLocalPort.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answer = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // n counts requests: only the first (n == 0) gets 503, and every later one gets
                // 200.
                for (int n = 0; ; n++) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Copies the Via, From, To, Call-ID, CSeq and Contact lines, matched without
                    // regard to case, so each reply answers the request it follows.
                    String head = Arrays.stream(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n"))
                            .filter(line -> line.matches("(?i)(via|from|to|call-id|cseq|contact):.*")).collect(Collectors.joining("\r\n"));
                    // Example: the first REGISTER gets "SIP/2.0 503 Service Unavailable", those
                    // header lines, and Content-Length: 0 with an empty body.
                    byte[] reply = ("SIP/2.0 " + (n == 0 ? "503 Service Unavailable" : "200 OK") + "\r\n" + head + "\r\nContent-Length: 0\r\n\r\n").getBytes();
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        // A daemon thread does not keep the JVM up; closing the socket makes receive throw, which
        // ends the loop.
        answer.setDaemon(true);
        answer.start();
        return socket;
    }

    @Test
    public void aRejectedRegistrationTurnsIncomingCallsOffUntilTheRetryRegisters() throws Exception
    {
        // try-with-resources closes the socket when the test ends, which stops the answering
        // thread.
        try (DatagramSocket registrar = registrar()) {
            // Points the app at this registrar instead of the local phones.
            AVL_Service.SDAsteriskServer = "127.0.0.1:" + registrar.getLocalPort();
            startApp();
            assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof TextView));
            // The text the app shows for the rejected first REGISTER.
            assertEquals("Sip Registration Failed\nRegister rejected Forbidden", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            assertFalse(PortSip.portSipInstance.isIncomingCall);
            // the engine tries again: its network check at once, else after thirty seconds
            assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(PortSip.portSipInstance.isSipRegistered.getValue()), 40000));
            // Incoming calls come back on only once the retry has registered.
            assertTrue(PortSip.portSipInstance.isIncomingCall);
        }
    }
}
