/*
 * Shows the trip and manifest rows that AVL_Service parses from the server in a RecyclerView
 * adapter, and sends the driver's actions back through the bound service with the last stored
 * position in front. onCreate publishes the instance in taxiPlexer, registers as error listener
 * and for the companion app's status broadcast, starts and binds the service, then asks for
 * missing permissions; SIP starts once they are answered. Each row change recounts the manifest
 * summaries and may broadcast a new on-trip status. Meter readings update the status line and add
 * miles to currentTrip. A floating widget stands in while the screen is stopped.
 */
package ralleren.ncs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ralleren.ncs.adapters.TripAdapterRecyclerView;
import ralleren.ncs.service.FloatingWidgetService;
import ralleren.ncs.utils.BroadcastUtils;
import ralleren.ncs.webhandler.PortSip;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The driver's main screen: the trip and manifest list that the dispatch server fills, and the
 * actions its rows send back.
 */
public class TaxiPlexer extends AppCompatActivity implements IMessageListener
{
    /**
     * Time first, then day, month and year. assign parses dates with its own copy of this pattern,
     * while OpenTripView formats with the shared HHmm_d_Formatter.
     */
    public static final SimpleDateFormat MRMS_DateFormat      = new SimpleDateFormat("HHmmss ddMMyyyy", Locale.US);
    public static final SimpleDateFormat HH_mm_Formatter      = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat HHmm_d_Formatter     = new SimpleDateFormat("HH:mm d", Locale.US);
    public static final SimpleDateFormat HHmm_EEE_d_Formatter = new SimpleDateFormat("HH:mm EEE d", Locale.US);

    /**
     * The live screen, set in onCreate. AVL_Service reaches the UI through it and checks it for
     * null before each use.
     */
    public static TaxiPlexer taxiPlexer;
    /**
     * The trip that OpenTripView, showShuttlePassengerDialog and showMeter work on. updateTrip
     * swaps in the server's newer row when both number and node type match.
     */
    public static Trip       currentTrip;
    public static int        break_status       = 0;
    public static boolean    splitTripsAsNodes  = false;
    public static SoundPool  soundPool;
    public static int        tripSoundMyTaxi;

    /**
     * Null until the bind completes and again after the service disconnects; sendToServer checks
     * it.
     */
    public AVL_Service serviceHandle;
    /**
     * These two drive onResume's status request: the companion receiver clears the awaited flag,
     * and an answer older than a minute is asked for again.
     */
    public long        lastUberRequestTime   = 0;
    public boolean     isUberResponseAwaited = false;

    /** What the app's code checks before it runs: AVL_Service's fix (fine with coarse, as Android 12 asks) and the soft meter's paired devices and their discovery. */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    /**
     * Separates this screen's request from SIP's request 1781 in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1780;

    TripAdapterRecyclerView tripAdapter;
    /**
     * Passed to the adapter when it is created and not read elsewhere in this class.
     */
    private final HashMap<String, Boolean> manifestViews = new HashMap<>();
    private ProgressDialog progressDialog;
    private RecyclerView tripList;
    private TextView statusLine;
    /**
     * The last link state, kept so showMeter can redraw the status line.
     */
    private boolean connected;
    private String meterStatus = "";
    private String driverStatus = "";

    /**
     * One row of the trip list: a manifest summary ("MSR"), a separator ("-") or a trip node.
     */
    public static class Trip
    {
        /**
         * Public fields named as in server messages, which parseTrip fills by name through
         * getField, so renaming one breaks that key. The strings start non-null, so the
         * comparisons below never meet null.
         */
        public String  tripNumber = "0", ConfirmNumber = "", manifestNum = "", state = "", nodeType = "";
        public String  callType = "", SharedKey = "0", clientName = "", fundingSource = "";
        public String  PUaddress = "", DOaddress = "", PUzone = "", DOzone = "", PUlat = "0", PUlong = "0";
        public String  ambulatoryPassengerCount = "0", wheelchairPassengerCount = "0", clientPhone = "";
        public Date    SchPUReqTime = unset(), SchDOAptTime = unset(), ActualPickTime = unset(), ActualDropTime = unset();
        public double  estimated_Distance, charged_Distance;
        /**
         * nodeColor arrives as "#AARRGGBB" through Color.parseColor. Its default is opaque black.
         */
        public int     PUStopNumber, TripPayStatus, nodeColor = 0xFF000000;
        public boolean allowReject, bWillCallRequest, isTimeCall;

        /** Earlier than the "000000 01011900" floor in any time zone, so it shows blank. */
        private static Date unset()
        {
            return new Date(-2209075200000L);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast to LocalBinder holds because the service runs in this process.
            serviceHandle = ((AVL_Service.LocalBinder) service).getService();
            // a screen opened again shows the rows and the link of the running service, and starts what is granted by now
            if (serviceHandle.rows != null)
                for (int i = 0; i < serviceHandle.rows.getItemCount(); i++)
                    updateTrip(serviceHandle.rows.getItem(i));
            // The service now keeps this screen's adapter, so a screen opened later copies these
            // rows.
            serviceHandle.rows = tripAdapter;
            // The socket state is read directly, since its connect event may have fired before
            // this screen existed.
            showConnection(WebSocketClient.getInstance().isConnected());
            // Starts whatever was granted before the bind completed.
            serviceHandle.startPermitted();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceHandle = null;
        }
    };

    private final BroadcastReceiver companionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any status broadcast counts as the answer, so the next onResume asks again.
            isUberResponseAwaited = false;
            WriteinLogFile(BroadcastUtils.TAG, "\n" + AVL_Service.get_HHMMSSsss() + " - companion: " + intent.getStringExtra(BroadcastUtils.EXTRA_STATUS));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the service is started, so that AVL_Service's callbacks find this screen.
        taxiPlexer = this;
        setContentView(R.layout.activity_main);
        statusLine = findViewById(R.id.status_line);
        tripList = findViewById(R.id.trip_list);
        tripList.setLayoutManager(new LinearLayoutManager(this));
        tripAdapter = new TripAdapterRecyclerView(this, 0, manifestViews);
        tripList.setAdapter(tripAdapter);
        // The line shows offline until the service connection reports the socket's real state.
        showConnection(false);
        statusLine.setOnClickListener(v -> {
            // A tap calls the dispatcher only when SIP was started.
            if (PortSip.portSipInstance != null)
                PortSip.portSipInstance.makeCallToDispatcher();
        });

        // soundPool is static and outlives a screen, so the previous pool is released before it is
        // replaced.
        if (soundPool != null)
            soundPool.release();
        soundPool = new SoundPool.Builder().setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()).build();
        tripSoundMyTaxi = soundPool.load(this, R.raw.trip_sound, 1);

        msg_listener_register();
        // Exported, so that the companion app, which is another package, can deliver its status
        // broadcast.
        registerReceiver(companionReceiver, new IntentFilter(BroadcastUtils.ACTION_APP_STATUS), RECEIVER_EXPORTED);
        Intent service = new Intent(this, AVL_Service.class);
        // Started as well as bound, so the service keeps running after unbindService in onDestroy.
        startService(service);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        ArrayList<String> missing = new ArrayList<>();
        // Only the missing permissions are requested. With all of them granted no result callback
        // will come, so SIP starts here.
        for (String permission : PERMISSIONS)
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (missing.isEmpty())
            startSip();
        else
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /** The SIP extension registers once the app's own permissions are answered; it asks for USE_SIP itself. */
    private void startSip()
    {
        // With the extension setting off, no instance exists, so the status-line tap and the trip
        // view's call button do nothing.
        if (AVL_Service.SDEnableAsteriskExtension)
            PortSip.portSipInstance = new PortSip(this);
    }

    /**
     * The fix and the soft meter start on their grant; SIP's request 1781 starts the registration
     * again (PortSip registers once, so a grant for a call does nothing more).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // If the bind has not completed yet, onServiceConnected calls startPermitted itself,
            // so the grant is still picked up.
            if (serviceHandle != null)
                serviceHandle.startPermitted();
            // SIP starts whatever the driver answered. Denials only hold back the fix and the
            // meter.
            startSip();
        } else if (requestCode == 1781 && PortSip.portSipInstance != null
                && checkSelfPermission(Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED) {
            PortSip.portSipInstance.registerAJSip(this);
        }
    }

    private void msg_listener_register()
    {
        // Keyed by class name, so a recreated screen replaces the older entry.
        AVL_Service.msg_listeners.put(getClass().getName(), this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The floating widget only stands in while this screen is hidden.
        stopService(new Intent(this, FloatingWidgetService.class));
        // ask the companion app again when no answer came within a minute
        if (!isUberResponseAwaited || System.currentTimeMillis() - lastUberRequestTime > 60000)
            BroadcastUtils.requestStatus(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while finishing, so closing the screen leaves no widget. Without the overlay
        // permission no widget is shown.
        if (!isFinishing() && Settings.canDrawOverlays(this))
            startService(new Intent(this, FloatingWidgetService.class));
    }

    @Override
    protected void onDestroy()
    {
        // The screen unregisters from errors and broadcasts before unbinding, so none reach a
        // destroyed screen.
        AVL_Service.msg_listeners.remove(getClass().getName());
        unregisterReceiver(companionReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void exception(String message)
    {
        exceptionToast(message);
    }

    /**
     * Appends a line to the app's log file, ncs_log.txt in its files folder.
     */
    public static synchronized void WriteinLogFile(String tag, String message)
    {
        Context context = CabDispatch.getContext();
        // Before the application's onCreate sets its instance there is no folder to write to, so
        // such lines are dropped.
        if (context == null)
            return;
        // Opened in append mode and closed after each line. synchronized keeps lines from
        // different threads whole. Callers supply their own leading newline, and write failures
        // are ignored, so logging never throws.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "ncs_log.txt"), true)) {
            writer.write("[" + tag + "] " + message);
        } catch (Exception ignored) {
        }
    }

    public void exceptionToast(String message)
    {
        WriteinLogFile("Toast", "\n" + AVL_Service.get_HHMMSSsss() + " - " + message);
        // Callers may be on any thread, so the toast is posted to the UI thread, while the log
        // line is written on the caller's thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * A toast on the given background colour, with the icon when it is not -1.
     */
    public void showCustomToast(String message, int iconRes, int colorRes)
    {
        runOnUiThread(() -> {
            TextView text = new TextView(this);
            text.setText(message);
            text.setTextColor(0xFFFFFFFF);
            text.setPadding(24, 16, 24, 16);
            text.setBackgroundColor(ContextCompat.getColor(this, colorRes));
            // -1 means no icon; any other resource is placed left of the text.
            if (iconRes != -1)
                text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            Toast toast = new Toast(this);
            toast.setView(text);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        });
    }

    public void handleShowProgress(String message, boolean show)
    {
        // Created on first use and then reused. Hiding when nothing is shown does nothing.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        if (show) {
            progressDialog.setMessage(message);
            progressDialog.show();
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dialogFontSize(AlertDialog dialog)
    {
        // Called after show(). A view that is not found is skipped, and the neutral button keeps
        // its size.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null)
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    private String lastPosition()
    {
        // Example: stored 40.7 and -74.0 give "40.7^-74.0". Before any fix both are "0".
        return AVL_Service.prefs.getString("LastLatitude", "0") + "^" + AVL_Service.prefs.getString("LastLongitude", "0");
    }

    /**
     * Reports the trip's new state: "lat^lon^tripNumber^nodeType^STATE" as type SDTR.
     */
    public void sendTripResponse(Trip trip, String state)
    {
        // A newline in nodeType becomes a literal backslash-n, so it cannot break the frame;
        // parseTrip undoes it. Example: trip 42, node "PU", state "ARRIVED" sends
        // "lat^lon^42^PU^ARRIVED".
        sendToServer(trip.tripNumber + "^" + trip.nodeType.replace("\n", "\\n") + "^" + state, "SDTR");
    }

    /** Sends "lat^lon^" + payload through the service. */
    private void sendToServer(String payload, String type)
    {
        if (serviceHandle == null)
            exceptionToast("Not connected to the service");
        else
            serviceHandle.sendMessageToServer(lastPosition() + "^" + payload, type);
    }

    /**
     * A trip or manifest row from the server: replaces the row in place, or adds it.
     */
    public void updateTrip(Trip trip)
    {
        // A negative position means the adapter holds no matching row.
        int position = tripAdapter.getPosition(trip);
        if (position >= 0) {
            // the server's row keeps the distance the soft meter measured here
            if (trip.charged_Distance == 0)
                trip.charged_Distance = tripAdapter.getItem(position).charged_Distance;
            tripAdapter.set(position, trip);
            tripAdapter.notifyItemChanged(position);
        } else {
            // A new row may change which trip is unfinished first. Math.max turns a negative
            // answer into the top of the list.
            tripAdapter.add(trip);
            // the list opens at the first unfinished trip
            tripList.scrollToPosition(Math.max(tripAdapter.getFirstUnfinishedPosition(), 0));
        }
        // Each update recounts every summary, since a row may change manifest or passenger counts.
        countManifests();
        // Otherwise currentTrip would still point at the replaced object, and the meter's miles
        // would land on a row that is no longer shown.
        if (currentTrip != null && currentTrip.tripNumber.equals(trip.tripNumber) && currentTrip.nodeType.equals(trip.nodeType))
            currentTrip = trip;
        // Any progress dialog that an action opened closes on the next row from the server.
        handleShowProgress(null, false);
        updateDriverStatus();
    }

    /** A trip the server withdraws leaves the list, with all its nodes. */
    public void removeTrip(Trip trip)
    {
        tripAdapter.remove(trip);
        countManifests();
        updateDriverStatus();
    }

    /**
     * Each manifest summary row counts the trips of its manifest (not its separators, shift and
     * break rows, and a trip split into nodes once) and their passengers.
     */
    private void countManifests()
    {
        // Each summary scans every row. Example: manifest 7 holds trip 42 as pickup and drop nodes
        // with 1 ambulatory passenger, and trip 43 with 1 wheelchair passenger. It counts 2 trips,
        // 1 ambulatory and 1 wheelchair, because only a trip's first node adds passengers.
        for (int i = 0; i < tripAdapter.getItemCount(); i++) {
            Trip summary = tripAdapter.getItem(i);
            if (!summary.ConfirmNumber.equals("MSR"))
                continue;
            HashSet<String> trips = new HashSet<>();
            int ambulatory = 0, wheelchair = 0;
            for (int j = 0; j < tripAdapter.getItemCount(); j++) {
                Trip t = tripAdapter.getItem(j);
                // trips.add comes last, so an excluded row is never recorded. It returns false for
                // a trip number already counted, so later nodes add no passengers.
                if (t.manifestNum.equals(summary.manifestNum) && !t.ConfirmNumber.equals("MSR") && !t.ConfirmNumber.equals("-")
                        && !t.callType.startsWith("O-") && trips.add(t.tripNumber)) {
                    // parseTrip has already rejected non-numeric counts for rows from the server.
                    ambulatory += Integer.parseInt(t.ambulatoryPassengerCount);
                    wheelchair += Integer.parseInt(t.wheelchairPassengerCount);
                }
            }
            tripAdapter.updateMSRCount(summary.manifestNum, trips.size(), ambulatory, wheelchair);
            tripAdapter.notifyItemChanged(i);
        }
    }

    /**
     * Tells the companion app whether a passenger is on board, each time that changes.
     */
    private void updateDriverStatus()
    {
        String status = BroadcastUtils.STATUS_READY;
        for (int i = 0; i < tripAdapter.getItemCount(); i++) {
            Trip t = tripAdapter.getItem(i);
            // Any picked-up row whose callType neither ends in "B" nor starts with "O-D" marks the
            // driver on trip. Only the O-D test ignores surrounding spaces.
            if (t.state.equalsIgnoreCase("PICKEDUP") && !t.callType.endsWith("B") && !t.callType.trim().startsWith("O-D"))
                status = BroadcastUtils.STATUS_ON_TRIP;
        }
        // Broadcasts only on a change. driverStatus starts empty, so the first call always
        // broadcasts.
        if (!status.equals(driverStatus)) {
            driverStatus = status;
            BroadcastUtils.broadcastStatus(this, status);
        }
    }

    void showConnection(boolean isConnected)
    {
        connected = isConnected;
        // Example: DriverID "D12", VehicleID "V3", online and "meter on" give "<app name>  D12 V3
        // online  meter on". trim drops the trailing spaces when the meter status is empty.
        statusLine.setText(String.format(Locale.US, "%s  %s %s  %s  %s", getString(R.string.app_name),
                AVL_Service.prefs.getString("DriverID", ""), AVL_Service.prefs.getString("VehicleID", ""),
                connected ? "online" : "offline", meterStatus).trim());
    }

    /**
     * The soft meter's state on the status line; miles travelled add to the current trip while it
     * is picked up.
     */
    void showMeter(String status, double milesTravelled)
    {
        meterStatus = status;
        // Miles count only while the current trip is picked up. Status and odometer events pass 0
        // and add nothing.
        if (currentTrip != null && currentTrip.state.equalsIgnoreCase("PICKEDUP"))
            currentTrip.charged_Distance += milesTravelled;
        showConnection(connected);
    }

    /**
     * Shows the current trip's details.
     */
    public void OpenTripView()
    {
        Trip t = currentTrip;
        // A time after unset() is a real one. The unset default shows no time.
        String details = t.clientName + "\n"
                + "PU: " + t.PUaddress + (t.SchPUReqTime.after(Trip.unset()) ? "  " + HHmm_d_Formatter.format(t.SchPUReqTime) : "") + "\n"
                + "DO: " + t.DOaddress + "\n"
                + "Manifest " + t.manifestNum + "  " + t.state;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(getString(R.string.trip_view, t.ConfirmNumber))
                .setMessage(details)
                .setNegativeButton(R.string.ok, null);
        // The call button appears only when SIP runs and the trip has a phone number.
        if (PortSip.portSipInstance != null && !t.clientPhone.isEmpty())
            builder.setNeutralButton(R.string.call, (d, which) -> PortSip.portSipInstance.makeCallToCustomer(t.clientPhone, t.clientName));
        AlertDialog dialog = builder.create();
        dialog.show();
        dialogFontSize(dialog);
    }

    /**
     * Opens the map at the next stop of the manifest that is not done yet.
     */
    public void loadRouteMap(String manifestNum)
    {
        for (int i = 0; i < tripAdapter.getItemCount(); i++) {
            Trip t = tripAdapter.getItem(i);
            // Rows are scanned in list order, so the first non-summary row of the manifest not yet
            // DROPPED is the target. Its pickup coordinates are used.
            if (t.manifestNum.equals(manifestNum) && !t.ConfirmNumber.equals("MSR") && !t.ConfirmNumber.equals("-")
                    && !t.state.equalsIgnoreCase("DROPPED")) {
                try {
                    // Example: 40.7, -74.0 and "1 Main St" give
                    // geo:40.7,-74.0?q=40.7,-74.0(1%20Main%20St). With no app to handle it,
                    // startActivity throws into the catch.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + t.PUlat + "," + t.PUlong + "?q=" + t.PUlat + "," + t.PUlong + "(" + Uri.encode(t.PUaddress) + ")")));
                } catch (Exception e) {
                    exceptionToast("No map application: " + e.getMessage());
                }
                return;
            }
        }
        exceptionToast("No stop left on manifest " + manifestNum);
    }

    /**
     * Asks how many passengers are on board and reports "lat^lon^tripNumber^count" as type SDSP.
     */
    public void showShuttlePassengerDialog()
    {
        // currentTrip is captured now, so a change while the dialog is open does not alter which
        // trip is reported.
        Trip trip = currentTrip;
        EditText count = new EditText(this);
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Example: trip 42 and an entry of 3 send "lat^lon^42^3". An empty entry is sent as an
        // empty count.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.shuttle_passengers)
                .setView(count)
                .setPositiveButton(R.string.ok, (d, which) -> sendToServer(trip.tripNumber + "^" + count.getText().toString().trim(), "SDSP"))
                .create();
        dialog.show();
        dialogFontSize(dialog);
    }
}
