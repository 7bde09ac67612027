package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void appStartsToItsMainScreen()
    {
        AppHost host = new AppHost();
        TaxiPlexer screen = host.activity.get();
        assertEquals(screen, TaxiPlexer.taxiPlexer);
        assertTrue(CabDispatch.getContext() instanceof CabDispatch);
        assertTrue(screen.serviceHandle != null);
        assertTrue(host.screenText().startsWith("NCS Driver  37 12"));
        host.stop();
    }
}
