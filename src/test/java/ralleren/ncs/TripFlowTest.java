/*
 * Runs the trip workflow end to end against a DispatchServer on AppHost's port that serves the
 * sample trips. Setup waits until the list shows every trip; tests then tap a row's action button
 * and check both the frame the server received and the trip's new state. SDTR frames carry
 * latitude, longitude, trip, node type and state, with 0 and 0 when no fix has been fed and the
 * standAt values otherwise. Other tests send server messages straight into the service, stop and
 * restart the server, or move the app to the background, and teardown stops the host and then the
 * server.
 */
package ralleren.ncs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import dispatch.DispatchServer;
import ralleren.ncs.service.FloatingWidgetService;
import ralleren.ncs.utils.BroadcastUtils;

@RunWith(RobolectricTestRunner.class)
public class TripFlowTest
{
    private DispatchServer server;
    private AppHost host;
    private TaxiPlexer screen;

    @Before
    public void startServerAndApp() throws Exception
    {
        server = new DispatchServer(AppHost.serverPort(), Paths.get("stubs/servers/trips.txt"));
        server.start();
        host = new AppHost();
        screen = host.activity.get();
        // Each test starts only after the list shows every trip the server holds.
        assertTrue(AppHost.waitFor(() -> screen.tripAdapter.getItemCount() == server.trips.size()));
    }

    @After
    public void stop() throws Exception
    {
        host.stop();
        // The server stops after the host, so the app's link closes from the app's side first.
        server.stop(1000);
    }

    private View row(String tripNumber)
    {
        return host.row(tripNumber);
    }

    private Button button(String tripNumber)
    {
        // Each row has one action button whose label follows the trip's state.
        return row(tripNumber).findViewById(R.id.btn_trip_action);
    }

    /** Taps the row's button, which must show the label, and waits for the server to get the frame. */
    private void tap(String tripNumber, String label, String frame) throws Exception
    {
        Button button = button(tripNumber);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(label, button.getText().toString());
        button.performClick();
        // A null frame is for taps that must send nothing, or that open a dialog first; the caller
        // checks what follows.
        if (frame != null)
            assertTrue(frame, AppHost.waitFor(() -> server.received.contains(frame)));
    }

    private void standAt(String lat, String lon)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(lat));
        fix.setLongitude(Double.parseDouble(lon));
        fix.setTime(System.currentTimeMillis());
        // Stamped with the current time and idled, like the fix in AppStartTest.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle();
    }

    private boolean stateIs(String tripNumber, String state)
    {
        // Reads the app's own trip object, not the row's text.
        return host.trip(tripNumber).state.equals(state);
    }

    @Test
    public void listIsFilledFromTheServer()
    {
        String text = host.screenText();
        // Rows are matched on their whole rendered text, so any change in a field's format or
        // order breaks these checks.
        assertTrue(text, text.contains("M-501  4 trip(s)  12.40mi  07:00  11:30  North  Central  A: 3  W: 1  Decline"));
        assertTrue(text, text.contains("Jane Doe - 12 Oak St  A-1002  Shared-SA  08:15 18  North  ↓  A: 1  W: 0  Pickup"));
        assertTrue(text, text.contains("Ann Poe - 5 Hill Rd  A-1004  Single-SS  06:05 18  06:30 18  Central  South  A: 2  W: 0  3.75mi"));
    }

    @Test
    public void declineReachesTheServerAndTheRowShowsTheNewState() throws Exception
    {
        // Declining sends an SDHS frame for the manifest ending in REJECTED-P, while the trip's
        // state becomes REJECTED.
        tap("1000", "Decline", "SDHS^0^0^M-501^REJECTED-P");
        assertTrue(AppHost.waitFor(() -> stateIs("1000", "REJECTED")));
        // Once the action is done the button is hidden.
        assertEquals(View.GONE, button("1000").getVisibility());

        // the declined manifest's navigate icon opens the route to its next stop
        row("1000").findViewById(R.id.navigateIcon).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        // The geo URI repeats the stop's coordinates in its query, with the URL-encoded label in
        // parentheses.
        assertEquals("geo:39.7817,-89.6501?q=39.7817,-89.6501(1%20Depot%20Rd%2C%20Springfield)", map.getDataString());
    }

    @Test
    public void pickupIsRefusedAwayFromThePickupPoint() throws Exception
    {
        tap("1002", "Pickup", null);
        AppHost.idle();
        // No fix has been fed, so the distance is measured from 0,0: 6203.47 miles from the
        // pickup, and the pickup is refused.
        assertEquals("You are 6203.47 miles away from the pickup", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The sleep gives a stray frame time to reach the server, so an empty list shows none was
        // sent.
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());

        // where the soft pickup is restricted, a connected meter has to do it
        AVL_Service.restrictSoftPickupIfMeterConnected = true;
        // With the restriction on and this preference set, the soft pickup is refused in favour of
        // the meter.
        AVL_Service.prefs.edit().putBoolean("PulsarMeter", true).commit();
        tap("1002", "Pickup", null);
        AppHost.idle();
        assertEquals("Please use the meter to perform the pickup", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        assertTrue(server.received.isEmpty());

        // where flag 0 allows it, the pickup is sent with the warning
        AVL_Service.restrictSoftPickupIfMeterConnected = false;
        AVL_Service.NotAllowActionIfAway = "0000";
        // Sent with 0 and 0 as the coordinates, since there is still no fix.
        tap("1002", "Pickup", "SDTR^0^0^1002^PU^PICKEDUP");
        AppHost.idle();
        assertEquals("You are 6203.47 miles away from the pickup", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickupAtThePickupPointIsSentAndShown() throws Exception
    {
        // Standing at the pickup's own coordinates lets the pickup through, and the frame carries
        // them.
        standAt("39.8017", "-89.6436");
        tap("1002", "Pickup", "SDTR^39.8017^-89.6436^1002^PU^PICKEDUP");
        assertTrue(AppHost.waitFor(() -> stateIs("1002", "PICKEDUP")));
        assertEquals(View.GONE, button("1002").getVisibility());
    }

    @Test
    public void breakStartsAndEnds() throws Exception
    {
        // A break row has node type PU\nDO, written with an escaped backslash-n in the frame, and
        // goes PICKEDUP then DROPPED.
        tap("1100", "Start Break", "SDTR^0^0^1100^PU\\nDO^PICKEDUP");
        assertTrue(AppHost.waitFor(() -> stateIs("1100", "PICKEDUP")));
        tap("1100", "End Break", "SDTR^0^0^1100^PU\\nDO^DROPPED");
    }

    @Test
    public void shiftStartsDepartsReturnsToDepotAndEnds() throws Exception
    {
        standAt("39.7817", "-89.6501");
        // Standing at the depot, the coordinates also shown by the declined manifest's navigate
        // icon.
        tap("1001", "Start Shift", "SDTR^39.7817^-89.6501^1001^PU\\nDO^PICKEDUP");
        assertTrue(AppHost.waitFor(() -> stateIs("1001", "PICKEDUP")));
        tap("1001", "Depart Depot", null);
        // Depart Depot sends nothing until the passenger dialog is confirmed; its count, 3, then
        // ends the SDSP frame.
        AlertDialog passengers = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEditText(passengers.getWindow().getDecorView()).setText("3");
        passengers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> server.received.contains("SDSP^39.7817^-89.6501^1001^3")));

        // The return trip goes IRTPU, then PICKEDUP at the depot, then DROPPED at the end of the
        // shift.
        tap("1101", "Return to Depot", "SDTR^39.7817^-89.6501^1101^PU\\nDO^IRTPU");
        assertTrue(AppHost.waitFor(() -> stateIs("1101", "IRTPU")));
        tap("1101", "At Depot", "SDTR^39.7817^-89.6501^1101^PU\\nDO^PICKEDUP");
        assertTrue(AppHost.waitFor(() -> stateIs("1101", "PICKEDUP")));
        tap("1101", "End Shift", "SDTR^39.7817^-89.6501^1101^PU\\nDO^DROPPED");
    }

    private static String message(AlertDialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText firstEditText(View view)
    {
        // Depth-first through the view tree: the first EditText found wins, and null comes back if
        // there is none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void proceedToStopThenAtLocationThenDepart() throws Exception
    {
        standAt("39.8000", "-89.6440");
        // The frame writes the coordinates without trailing zeros: 39.8000 becomes 39.8.
        tap("1005", "Proceed to Stop", "SDTR^39.8^-89.644^1005^PU^IRTPU");
        assertTrue(AppHost.waitFor(() -> stateIs("1005", "IRTPU")));
        tap("1005", "At Location", "SDTR^39.8^-89.644^1005^PU^ATLOCATION");
        // At Location opens a dialog, dismissed here before the state is checked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(AppHost.waitFor(() -> stateIs("1005", "ATLOCATION")));

        // the stop's own Depart asks for the passengers on board, unlike the depot's
        Thread.sleep(1100);
        // Depart on a stop opens the passengers dialog and sends nothing yet, so the button stays
        // visible.
        tap("1005", "Depart", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, button("1005").getVisibility());
    }

    @Test
    public void awayFromTheDepotTheDriverConfirmsOrIsWarnedOrIsRefused() throws Exception
    {
        // flag 3 of NotAllowActionIfAway '0' and message type '1': a Yes/No dialog
        tap("1001", "Start Shift", null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Measured from 0,0 to the depot, in miles.
        assertEquals("You are 6203.81 miles away from the location. Continue?", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> server.received.contains("SDTR^0^0^1001^PU\\nDO^PICKEDUP")));

        // message type '0': a toast, and the action goes on
        AVL_Service.MessageTypeIfActionNotAllowed = "0000";
        // With message type 0 the action is sent and the distance comes as a toast.
        tap("1101", "Return to Depot", "SDTR^0^0^1101^PU\\nDO^IRTPU");
        assertTrue(AppHost.waitFor(() -> stateIs("1101", "IRTPU")));
        tap("1101", "At Depot", "SDTR^0^0^1101^PU\\nDO^PICKEDUP");
        assertEquals("You are 6203.81 miles away from the location", ShadowToast.getTextOfLatestToast());

        // flag 3 '1': refused with a dialog, nothing sent
        AVL_Service.NotAllowActionIfAway = "1001";
        AVL_Service.MessageTypeIfActionNotAllowed = "0001";
        // The unit switch changes the refusal text to km.
        AVL_Service.SDUnitOfDistance = "KM";
        int sent = server.received.size();
        tap("1005", "Proceed to Stop", "SDTR^0^0^1005^PU^IRTPU");
        assertTrue(AppHost.waitFor(() -> stateIs("1005", "IRTPU")));
        tap("1005", "At Location", null);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are 9981.41 km away from the location", message(refused));
        Thread.sleep(200);
        // Only the Proceed to Stop frame was added; the refused At Location sent none.
        assertEquals(sent + 1, server.received.size());
    }

    @Test
    public void rowTapOpensTheTripView()
    {
        row("1002").performClick();
        AlertDialog view = (AlertDialog) ShadowDialog.getLatestDialog();
        // The trip view's message begins with the client's name and the pickup line with its time.
        assertTrue(message(view).startsWith("Jane Doe\nPU: 12 Oak St, Springfield  08:15 18"));
    }

    @Test
    public void statusIsBroadcastAndTheCompanionAnswerClearsTheRequest()
    {
        // Takes the last app-status broadcast sent so far; it is addressed to one companion
        // package and reports the on-trip status.
        Intent status = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> BroadcastUtils.ACTION_APP_STATUS.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("com.ccsi.taxidispatch", status.getPackage());
        assertEquals(BroadcastUtils.STATUS_ON_TRIP, status.getStringExtra(BroadcastUtils.EXTRA_STATUS));

        // Pausing and resuming sends a new status request and sets the awaiting flag.
        host.activity.pause().resume();
        assertTrue(screen.isUberResponseAwaited);
        // An answer on the same action with the status "ready" clears the flag.
        host.app.sendBroadcast(new Intent(BroadcastUtils.ACTION_APP_STATUS).putExtra(BroadcastUtils.EXTRA_STATUS, "ready"));
        AppHost.idle();
        assertFalse(screen.isUberResponseAwaited);
    }

    @Test
    public void bubbleShowsInTheBackgroundMovesAndBringsTheAppBack() throws Exception
    {
        ShadowSettings.setCanDrawOverlays(true);
        host.activity.pause().stop();
        // Stopping the screen with overlays allowed starts the bubble service, built here from
        // that same intent.
        Intent bubbleIntent = host.startedService(FloatingWidgetService.class);
        ServiceController<FloatingWidgetService> bubble = Robolectric.buildService(FloatingWidgetService.class, bubbleIntent).create();
        // Searches every view the service added to the window manager for floating_icon.
        View icon = ((ShadowWindowManagerImpl) Shadow.extract(bubble.get().getSystemService(android.view.WindowManager.class))).getViews()
                .stream().map(v -> (View) v.findViewById(R.id.floating_icon)).filter(v -> v != null).findFirst().get();

        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A drag from (10,10) to (110,60) moves the bubble 100 in x; the position is saved on
        // release.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 60, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 60, 0));
        AppHost.idle();
        assertEquals(100, AVL_Service.prefs.getInt("pref_floating_x", -1));

        // Down and up at the same point is a tap: it opens TaxiPlexer and the service stops
        // itself.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 110, 60, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 110, 60, 0));
        assertEquals(TaxiPlexer.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());

        // Bringing the screen back to the front stops the bubble service.
        host.activity.start().resume();
        assertEquals(FloatingWidgetService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aBadServerMessageIsReported()
    {
        // An unknown field, and below it a non-numeric count, are each reported in a toast naming
        // the method, and no row is added.
        host.service.get().onMessage("TRIP^tripNumber=8^noSuchField=1");
        AppHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[Exception in AVL_Service:onMessage]"));
        // Clears the first toast so the second check sees only the second message.
        ShadowToast.reset();
        host.service.get().onMessage("TRIP^tripNumber=9^manifestNum=M-501^ambulatoryPassengerCount=two");
        AppHost.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[Exception in AVL_Service:onMessage]"));
        assertEquals(server.trips.size(), screen.tripAdapter.getItemCount());
    }

    @Test
    public void rowsReadTheirTimesOnTheSocketsThreadWhileTheListReadsItsOwn() throws Exception
    {
        ShadowToast.reset();
        // Another thread feeds every trip frame 200 times while this thread keeps parsing with the
        // static date format; no toast afterwards means no parse failed under shared use.
        Thread socket = new Thread(() -> {
            for (int i = 0; i < 200; i++)
                for (Map<String, String> trip : server.trips)
                    host.service.get().onMessage(DispatchServer.frame(trip));
        });
        socket.start();
        while (socket.isAlive())
            TaxiPlexer.MRMS_DateFormat.parse("000000 01011900");
        AppHost.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(server.trips.size(), screen.tripAdapter.getItemCount());
    }

    @Test
    public void aScreenOpenedAgainShowsTheRowsAndTheLinkOfTheRunningService()
    {
        // The reopened screen must show the service's rows and an online link without a new fetch
        // from the test.
        host.reopen();
        TaxiPlexer again = host.activity.get();
        assertEquals(server.trips.size(), again.tripAdapter.getItemCount());
        assertTrue(((TextView) again.findViewById(R.id.status_line)).getText().toString().contains("online"));
    }

    @Test
    public void aWithdrawnTripLeavesTheListAndTheManifestCountsFollow() throws Exception
    {
        server.withdraw("1002");
        assertTrue(AppHost.waitFor(() -> screen.tripAdapter.getItemCount() == server.trips.size()));
        String text = host.screenText();
        assertFalse(text, text.contains("Jane Doe"));
        // After the withdrawal the manifest counts 3 trips and A: 2.
        assertTrue(text, text.contains("M-501  3 trip(s)  12.40mi  07:00  11:30  North  Central  A: 2  W: 1  Decline"));
    }

    @Test
    public void aNodeThatIsNoLongerSharedReplacesItsOldRowAtTheEndOfTheList()
    {
        host.service.get().onMessage("TRIP^tripNumber=1005^ConfirmNumber=ST-1005^manifestNum=M-501^state=ACCEPTED^nodeType=DO^callType=SS^SharedKey=0^clientName=Station 4");
        AppHost.idle();
        assertEquals(server.trips.size(), screen.tripAdapter.getItemCount());
        assertEquals("DO", host.trip("1005").nodeType);
    }

    @Test
    public void theLinkComesBackAfterTheServerRestartsAndItsListReplacesTheOldAtTheFirstUnfinishedTrip() throws Exception
    {
        server.stop(1000);
        // Stopping the server must show the link as offline.
        assertTrue(AppHost.waitFor(() -> ((TextView) screen.findViewById(R.id.status_line)).getText().toString().contains("offline")));
        Path trips = Files.createTempFile("trips", ".txt");
        StringBuilder list = new StringBuilder();
        // Twelve trips on manifest M-9: 2001 to 2011 DROPPED and 2012 ACCEPTED.
        for (int n = 1; n <= 12; n++)
            list.append("tripNumber=").append(2000 + n).append("^ConfirmNumber=A-").append(n).append("^manifestNum=M-9^state=")
                .append(n < 12 ? "DROPPED" : "ACCEPTED").append("^nodeType=PU\\nDO^callType=SS^clientName=Rider ").append(n).append('\n');
        Files.writeString(trips, list);
        server = new DispatchServer(AppHost.serverPort(), trips);
        server.start();
        // The new list replaces the old one entirely, starting at 2001.
        assertTrue(AppHost.waitFor(() -> screen.tripAdapter.getItemCount() == 12 && screen.tripAdapter.getItem(0).tripNumber.equals("2001")));
        AppHost.idle();
        RecyclerView tripList = screen.findViewById(R.id.trip_list);
        // The list scrolls to the first unfinished trip, position 11 (2012), so its row is shown
        // and position 0 has no view holder.
        assertTrue(tripList.findViewHolderForAdapterPosition(11).itemView.isShown());
        assertEquals(null, tripList.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void aServiceStartedAgainWhileItsOldLinkClosesKeepsOneLink() throws Exception
    {
        host.service.destroy();
        Robolectric.buildService(AVL_Service.class).create();
        Thread.sleep(2000);
        // A service created while the old one's link is still closing must leave the server with
        // one connection after two seconds.
        assertEquals(1, server.getConnections().size());
    }
}
