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
import elm327.Elm327;

/**
 * The app's start (README): the stand-in dispatch server with the sample trips, then the app as
 * its host starts it; prints what the main screen shows and writes target/start.png.
 * mvn -q test -Dtest=Start [-Dtrips=file] [-Dspeeds=36,50,50]
 * With speeds, the stand-in ELM327 adapter is paired, the soft meter is switched on, and the driver
 * opens the picked-up trip 1003 and drives for as many seconds as speeds are given.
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
        AppHost host = new AppHost();
        AppHost.waitFor(() -> host.activity.get().tripAdapter.getItemCount() == server.trips.size());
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
        host.stop();
        server.stop();
    }
}
