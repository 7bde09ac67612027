package ralleren.ncs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;

import dispatch.DispatchServer;

/**
 * The app's start (README): the stand-in dispatch server with the sample trips, then the app as
 * its host starts it; prints what the main screen shows and writes target/start.png.
 * mvn -q test -Dtest=Start [-Dtrips=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        DispatchServer server = new DispatchServer(AppHost.serverPort(), Paths.get(System.getProperty("trips", "stubs/servers/trips.txt")));
        server.start();
        AppHost host = new AppHost();
        AppHost.waitFor(() -> host.activity.get().tripAdapter.getItemCount() == server.trips.size());
        System.out.println("---- main screen ----\n" + host.screenText() + "\n---------------------");
        host.screenshot("target/start.png");
        System.out.println("screenshot: target/start.png");
        host.stop();
        server.stop();
    }
}
