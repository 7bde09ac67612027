/*
 * Tests the soft meter, which reads speed and odometer from an OBD-II adapter over Bluetooth, with
 * Elm327 shadowing the adapter and answering from its static replies. run starts an
 * OBDII_Bluetooth on a paired adapter named OBDII with Miles as its unit and collects its
 * callbacks in an Events object. stopMeter cancels the meter and resets the stored calibration
 * factor after every test. One test starts the whole app with the meter on and checks the distance
 * added to a picked-up trip.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import dispatch.DispatchServer;
import elm327.Elm327;
import ralleren.ncs.softmeter.OBDII_Bluetooth;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Elm327.class)
public class SoftMeterTest
{
    /** What the meter reports, in order, with the time of each distance. */
    static class Events implements OBDII_Bluetooth.OBDEventsCallback
    {
        /**
         * Synchronized lists, since the meter calls back on its own thread while the test thread
         * reads.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each entry holds the distance, the speed and the wall-clock time of the callback.
         */
        final List<double[]> distances = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onConnectionStatusChange(boolean status, boolean isELM_Responding, BluetoothDevice device)
        {
            seen.add("status " + status + " " + isELM_Responding);
        }

        @Override
        public void onDistanceTravelled(double DistanceTravelled, double speed, double TotalDistance)
        {
            // Speed is cut to a whole number so events compare as plain strings.
            seen.add("speed " + (int) speed);
            distances.add(new double[]{DistanceTravelled, speed, System.currentTimeMillis()});
        }

        @Override
        public void onOdometerReading(double odometer)
        {
            // Locale.US keeps the decimal separator a dot whatever the default locale is.
            seen.add(String.format(Locale.US, "odometer %.1f", odometer));
        }
    }

    private OBDII_Bluetooth meter;

    private Events run(String... replies)
    {
        // The replies must be in place before the meter starts.
        Elm327.replies = List.of(replies);
        Events events = new Events();
        meter = new OBDII_Bluetooth(RuntimeEnvironment.getApplication(), AppHost.pairAdapter("OBDII"), "Miles");
        meter.setBluetoothConnectionCallback(events);
        meter.start();
        return events;
    }

    @After
    public void stopMeter()
    {
        if (meter != null)
            meter.cancel();
        // Sets the stored calibration factor back to 0 so a factor saved by one test does not
        // scale the next.
        OBDII_Bluetooth.setCalFactor(RuntimeEnvironment.getApplication(), 0);
    }

    @Test
    public void meterStartedWithTheAppAddsDistanceToThePickedUpTrip() throws Exception
    {
        Elm327.replies = List.of("36");
        AppHost.pairAdapter("OBDII");
        // commit rather than apply, so the setting is written before the app reads it at start.
        AVL_Service.prefs.edit().putBoolean("softMeterCheckbox", true).commit();
        DispatchServer server = new DispatchServer(AppHost.serverPort(), Paths.get("stubs/servers/trips.txt"));
        server.start();
        AppHost host = new AppHost();
        try {
            assertTrue(AppHost.waitFor(() -> host.activity.get().tripAdapter.getItemCount() == server.trips.size()));
            host.row("1003").performClick();
            assertEquals("1003", TaxiPlexer.currentTrip.tripNumber);
            // 36 km/h for a few seconds: about 10 m a second
            assertTrue(AppHost.waitFor(() -> TaxiPlexer.currentTrip.charged_Distance > 30 / 1609.344));
            assertTrue(TaxiPlexer.currentTrip.charged_Distance < 80 / 1609.344);
            // The status line ends with the meter's current speed.
            assertTrue(((TextView) host.activity.get().findViewById(R.id.status_line)).getText().toString().endsWith("meter 36 km/h"));
        } finally {
            host.stop();
            server.stop(1000);
        }
    }

    @Test
    public void receiverFollowsTheEcuStates() throws Exception
    {
        // 160934 tenths of a km is 16093.4 km, 10000.0 miles, the reading expected with the unit
        // set to Miles.
        Elm327.odometerTenthsKm = 160934;
        // The first 36 gives a speed; NO DATA drops the responding flag and the next 36 restores
        // it before its speed; UNABLE TO CONNECT and STOPPED in a row drop it only once, and the
        // last 36 restores it.
        Events events = run("36", "NO DATA", "36", "UNABLE TO CONNECT", "STOPPED", "36");
        assertTrue(AppHost.waitFor(() -> events.seen.size() >= 9));
        assertEquals(List.of("status true false", "status true true", "odometer 10000.0", "speed 36", "status true false",
                "status true true", "speed 36", "status true false", "status true true"), events.seen.subList(0, 9));
        String log = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncs_log.txt").toPath()));
        // The log holds each of those replies after a tab, written without spaces, as
        // "UNABLETOCONNECT" shows.
        assertTrue(log.contains("\tSTOPPED"));
        assertTrue(log.contains("\tUNABLETOCONNECT"));
    }

    @Test
    public void odometerIsInKilometresWhenTheAppIsSetToKm() throws Exception
    {
        AVL_Service.SDUnitOfDistance = "KM";
        // With KM the same 160934 tenths give 16093.4.
        Elm327.odometerTenthsKm = 160934;
        // Any speed reply will do here; only the odometer is checked.
        Events events = run("0");
        assertTrue(AppHost.waitFor(() -> events.seen.contains("odometer 16093.4")));
    }

    @Test
    public void calibrationFactorScalesTheDistance() throws Exception
    {
        OBDII_Bluetooth.setCalFactor(RuntimeEnvironment.getApplication(), 0.5f);
        Events events = run("36");
        // Waits for three distances so the second and third bound one whole interval between
        // callbacks.
        assertTrue(AppHost.waitFor(() -> events.distances.size() >= 3));
        double[] before = events.distances.get(1), after = events.distances.get(2);
        // 36 × 0.28 is about 10 m/s, times the interval in ms over 1000 gives metres; for one
        // second, 10.08 m. The test expects a factor of 0.5 to make the reported distance 1.5
        // times this, within 0.08.
        double uncalibrated = 36 * 0.28 * (after[2] - before[2]) / 1000.0;
        assertEquals(1.5, after[0] / uncalibrated, 0.08);
    }
}
