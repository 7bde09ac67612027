package ralleren.ncs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.widget.TextView;

import org.robolectric.annotation.Config;

import java.nio.file.Paths;
import java.util.List;

import dispatch.DispatchServer;
import ralleren.ncs.voip.ScreenAV;
import ralleren.ncs.webhandler.PortSip;
import elm327.Elm327;

/**
 * The app's start (README): the stand-in dispatch server with the sample trips, then the app as
 * its host starts it, the user allowing what it asks; prints what the main screen shows and writes
 * target/start.png. It fails, saying so, when the rows, the registration or a call do not come.
 * mvn -q test -Dtest=Start [-Dtrips=file] [-Dspeeds=36,50,50]
 * With speeds, the stand-in ELM327 adapter is paired, the soft meter is switched on, and the driver
 * opens the picked-up trip 1003 and drives for as many seconds as speeds are given.
 * mvn -q test -Dtest=Start -Dsip=true (after sip/start): once registered, the driver calls the dispatcher, who answers;
 * then the customer calls the driver, who answers; each call screen goes to target/call-*.png and is
 * hung up, the first by the driver, the second by the customer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Elm327.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        DispatchServer server = new DispatchServer(AppHost.serverPort(), Paths.get(System.getProperty("trips", "stubs/servers/trips.txt")));
        server.start();
        String speeds = System.getProperty("speeds", "");
        if (!speeds.isEmpty()) {
            Elm327.replies = List.of(speeds.split(","));
            AppHost.pairAdapter(AVL_Service.SDOBDDeviceName);
            AVL_Service.prefs.edit().putBoolean("softMeterCheckbox", true).commit();
        }
        AppHost host = new AppHost(AVL_Service.SDEnableAsteriskExtension, false);
        System.out.println("the app asked for, and the user allowed: " + String.join(", ", host.allow()));
        // the rows the app takes: the server's, less those it rejects (and shows as an error)
        long taken = server.trips.stream().filter(Start::taken).count();
        boolean came = AppHost.waitFor(() -> host.activity.get().tripAdapter.getItemCount() == taken);
        expect(came, "the trips from the dispatch server", ": " + host.activity.get().tripAdapter.getItemCount() + " of " + taken + " rows shown");
        if (!speeds.isEmpty()) {
            host.row("1003").performClick();
            for (int second = 0; second < Elm327.replies.size() + 2; second++) {
                long end = System.currentTimeMillis() + 1000;
                AppHost.waitFor(() -> System.currentTimeMillis() > end);
                System.out.printf("%ds  %s  trip 1003: %.4f mi%n", second + 1,
                        ((TextView) host.activity.get().findViewById(R.id.status_line)).getText(), host.trip("1003").charged_Distance);
            }
        }
        System.out.println("---- main screen ----\n" + host.screenText() + "\n---------------------");
        host.screenshot("target/start.png");
        System.out.println("screenshot: target/start.png");
        if (Boolean.getBoolean("sip")) {
            expect(AppHost.waitFor(() -> Boolean.TRUE.equals(PortSip.portSipInstance.isSipRegistered.getValue())), "the SIP registration");
            System.out.println("SIP registered");
            // the first tap asks for the call's permissions; allowed, the driver taps again
            host.activity.get().findViewById(R.id.status_line).performClick();
            System.out.println("the call asked for, and the user allowed: " + String.join(", ", host.allow()));
            host.activity.get().findViewById(R.id.status_line).performClick();
            call(host, 4444, "dispatcher", true);
            AppHost.phone(4445, "dial", "sip:" + "050037@" + AVL_Service.SDAsteriskServer);
            call(host, 4445, "customer", false);
        }
        host.stop();
        server.stop();
    }

    /** Shows the call screen, answers (the phone, or the driver), and hangs up (the driver, or the phone). */
    private static void call(AppHost host, int phone, String name, boolean outgoing) throws Exception
    {
        ScreenAV screen = host.openCallScreen().get();
        System.out.println("call screen: " + texts(screen));
        if (outgoing)
            AppHost.phone(phone, "accept", "");
        else
            screen.findViewById(R.id.caller_answer_button).performClick();
        expect(AppHost.waitFor(() -> ((TextView) screen.findViewById(R.id.caller_call_status)).getText().toString().equals("00:02")), "the call with the " + name);
        System.out.println("connected:   " + texts(screen));
        AppHost.screenshot(screen, "target/call-" + name + ".png");
        System.out.println("screenshot: target/call-" + name + ".png");
        if (outgoing)
            screen.findViewById(R.id.caller_hang_up_button).performClick();
        else
            AppHost.phone(phone, "hangup", "");
        expect(AppHost.waitFor(screen::isFinishing), "the end of the call with the " + name);
        System.out.println("hung up by the " + (outgoing ? "driver" : name) + ": call screen closed " + screen.isFinishing());
    }

    /** Says what did not come, and fails the start. */
    private static void expect(boolean came, String what)
    {
        expect(came, what, "");
    }

    private static void expect(boolean came, String what, String shown)
    {
        if (!came)
            throw new AssertionError(what + " did not come within fifteen seconds" + shown);
    }

    private static boolean taken(java.util.Map<String, String> row)
    {
        try {
            AVL_Service.parseTrip(DispatchServer.frame(row));
            return true;
        } catch (Exception rejected) {
            return false;
        }
    }

    private static String texts(ScreenAV screen)
    {
        return ((TextView) screen.findViewById(R.id.outGoingCall)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.caller_contact_name)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.caller_call_status)).getText();
    }
}
