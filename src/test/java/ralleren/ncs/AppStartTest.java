/*
 * Starts the app under Robolectric through AppHost and checks the main screen, the static
 * singletons it publishes, and the two ways location permission can arrive. The permission tests
 * begin with nothing granted. One allows through the host after the app's request; the other
 * grants on the application and reopens the screen. standAt feeds a GPS fix and idles, and the
 * service's preferences then show whether the fix was taken as LastLatitude.
 */
package ralleren.ncs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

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
        // The activity publishes itself in the static TaxiPlexer.taxiPlexer, so the instance the
        // controller built must be that same object.
        assertEquals(screen, TaxiPlexer.taxiPlexer);
        assertTrue(CabDispatch.getContext() instanceof CabDispatch);
        assertTrue(screen.serviceHandle != null);
        assertTrue(host.screenText().startsWith("NCS Driver  37 12"));
        host.stop();
    }

    @Test
    public void aNewInstallAsksForItsPermissionsAndTakesTheFixOnceAllowed()
    {
        AppHost host = new AppHost(false, false);
        // The app asks for location and Bluetooth permissions in one request; assertArrayEquals
        // also fails if their order changes.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions);
        standAt(host, 39.8);
        // Before the user allows, a fix must not reach the preferences, so the key stays absent.
        assertFalse(AVL_Service.prefs.contains("LastLatitude"));
        host.allow();
        standAt(host, 39.8);
        // The same fix after allowing must now be stored, as the string "39.8".
        assertEquals("39.8", AVL_Service.prefs.getString("LastLatitude", ""));
        host.stop();
    }

    @Test
    public void locationAllowedInTheSettingsStartsTheFixWhenTheAppIsOpenedAgain()
    {
        AppHost host = new AppHost(false, false);
        // Grants location on the application without any request from the app, as the system
        // settings would; only reopening the screen must then start the fix.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.reopen();
        standAt(host, 39.7);
        assertEquals("39.7", AVL_Service.prefs.getString("LastLatitude", ""));
        host.stop();
    }

    private static void standAt(AppHost host, double latitude)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Stamps the fix with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the queued location callbacks run before the caller asserts.
        AppHost.idle();
    }
}
