/*
 * Runs as a started and bound Android service that holds the dispatch server's socket, the GPS fix
 * and the OBD-II soft meter, and relays their events to the TaxiPlexer screen on its UI thread.
 * loadSettings, called by the application at start, fills the public static fields here and in
 * TaxiPlexer by reflection. assign also fills Trip fields from server messages. onCreate opens the
 * socket and calls startPermitted, which TaxiPlexer calls again as permissions arrive. Errors
 * reach the screen through msg_listeners, and outgoing frames go through sendMessageToServer.
 */
package ralleren.ncs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import ralleren.ncs.adapters.TripAdapterRecyclerView;
import ralleren.ncs.softmeter.OBDII_Bluetooth;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * The background service: keeps the link to the dispatch server and the last GPS fix. Its
 * settings come from res/raw/settings.properties.
 */
public class AVL_Service extends Service implements WebSocketClient.SocketListener, LocationListener, OBDII_Bluetooth.OBDEventsCallback
{
    /**
     * Set by loadSettings. The status line and lastPosition read it and onLocationChanged writes
     * it, so it must be loaded before any of them runs.
     */
    public static SharedPreferences prefs;
    /**
     * Keyed by the listener's class name, so a second screen of the same class replaces the first.
     * TaxiPlexer adds itself in onCreate and removes itself in onDestroy.
     */
    public static final HashMap<String, IMessageListener> msg_listeners = new HashMap<>();

    // settings
    public static String  SDServerURL                        = "";
    /**
     * The values here hold whenever the settings file lacks the key. loadSettings finds each field
     * by its exact public name, so renaming a field turns its key into a driver pref instead.
     */
    public static String  SDUnitOfDistance                   = "Mile";
    public static double  AllowablePickupDropoffDistance     = 500;
    public static String  NotAllowActionIfAway               = "0000";
    public static String  MessageTypeIfActionNotAllowed      = "0000";
    public static boolean SDHidePUDateTime                   = false;
    public static String  SDProceedToStopBtn_lbl             = "Proceed to Stop";
    public static boolean SDShowDropAddress                  = true;
    public static String  SDSkipMeterActionsByFundingSource  = "";
    public static int     SDTripListFirstLine                = 2;
    public static boolean SDShowNumBusStationsMft            = true;
    public static boolean SoftmeterAutoStartup               = false;
    public static boolean centrodyneMeterAvailable           = false;
    public static boolean restrictSoftPickupIfMeterConnected = false;
    public static boolean SDEnableAsteriskExtension          = false;
    public static String  SDAsteriskServer                   = "";
    public static String  SDAsteriskDispatcherExt            = "";
    public static String  ASCS_HelpLine_Number               = "";
    public static String  TSPID                              = "";
    public static String  SIPExtPattern                      = "";
    public static String  SIPPwdPattern                      = "";
    public static String  SDOBDDeviceName                    = "OBDII";

    /**
     * Stays null until startSoftMeter finds the paired adapter. startPermitted checks it so that a
     * repeated call starts no second meter.
     */
    private OBDII_Bluetooth softMeter;
    /** The rows of the last screen bound, which a screen opened again takes over. */
    TripAdapterRecyclerView rows;

    /**
     * Returned by every onBind. LocalBinder hands back this instance, so a screen bound in the
     * same process calls the service directly.
     */
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        public AVL_Service getService()
        {
            return AVL_Service.this;
        }
    }

    /**
     * Reads the settings file into the fields of the same name here or in TaxiPlexer; any other
     * key is a driver preference (DriverID, VehicleID) written to prefs when prefs lack it.
     */
    static Properties loadSettings(Context context)
    {
        // prefs is set before the file is read, so it is ready even when loading fails.
        prefs = context.getSharedPreferences("ncs", Context.MODE_PRIVATE);
        Properties settings = new Properties();
        // try-with-resources closes the raw resource. Any exception, including a bad value for a
        // typed field, ends the loop and is only logged. Fields set before it keep their values,
        // but apply is skipped, so no pref from this pass is written.
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            settings.load(in);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : settings.stringPropertyNames()) {
                // Values are trimmed, so spaces around them in the file reach neither a field nor
                // a pref.
                String value = settings.getProperty(key).trim();
                Field field = findField(key);
                // A matching field is set with a null target, which suits static fields. Otherwise
                // a key already in prefs keeps the driver's stored value, so the file only seeds
                // prefs.
                if (field != null)
                    assign(field, null, value);
                else if (!prefs.contains(key))
                    editor.putString(key, value);
            }
            editor.apply();
        } catch (Exception e) {
            TaxiPlexer.WriteinLogFile("AVL_Service", "\n" + get_HHMMSSsss() + " - settings not loaded: " + e);
        }
        return settings;
    }

    /**
     * Looks in AVL_Service first, then in TaxiPlexer. getField finds only public fields, inherited
     * ones included, so a key naming a private field becomes a pref.
     */
    private static Field findField(String name)
    {
        for (Class<?> c : new Class<?>[]{AVL_Service.class, TaxiPlexer.class}) {
            try {
                return c.getField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /**
     * Sets a field from its text form: numbers, flags, "#AARRGGBB" colours and dates in
     * TaxiPlexer.MRMS_DateFormat's pattern, parsed by a format of their own: the socket's thread
     * parses while the screen's parses with the shared one.
     */
    static void assign(Field field, Object target, String value) throws Exception
    {
        // Example: for an int field, "#FF0000FF" goes through Color.parseColor and "12" through
        // parseInt. A boolean is true only for "true" in any case, so "yes" gives false. Any other
        // field type takes the text as it is.
        Class<?> type = field.getType();
        if (type == boolean.class)
            field.setBoolean(target, Boolean.parseBoolean(value));
        else if (type == int.class)
            field.setInt(target, value.startsWith("#") ? Color.parseColor(value) : Integer.parseInt(value));
        else if (type == double.class)
            field.setDouble(target, Double.parseDouble(value));
        else if (type == Date.class)
            field.set(target, new SimpleDateFormat(TaxiPlexer.MRMS_DateFormat.toPattern(), Locale.US).parse(value));
        else
            field.set(target, value);
    }

    public static String get_HHMMSSsss()
    {
        // A new format is made on each call, so no instance is shared between the threads that
        // log.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        WebSocketClient socket = WebSocketClient.getInstance();
        // SDServerURL is already loaded here, because Android runs the application's onCreate,
        // which loads the settings, before any service is created.
        socket.setSocketUrl(SDServerURL);
        socket.setListener(this);
        socket.connect(true);
        startPermitted();
    }

    /**
     * Starts what waits for a permission the driver has granted: the GPS fix, and the soft meter
     * when it is switched on (Bluetooth needs its grants from Android 12). TaxiPlexer calls it again
     * on each grant and each time a screen binds.
     */
    void startPermitted()
    {
        // Without the fine-location grant no updates are requested; a later startPermitted call
        // registers them. Updates come every second at any distance, on the main looper.
        // Registering the same listener again replaces its earlier request.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        }
        // The driver's checkbox pref decides, with SoftmeterAutoStartup only as its default. Below
        // Android 12 (S) there are no runtime Bluetooth grants, so the checkbox alone decides
        // there.
        if (softMeter == null && prefs.getBoolean("softMeterCheckbox", SoftmeterAutoStartup)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED))
            startSoftMeter();
    }

    /**
     * Starts the OBD-II soft meter on the bonded adapter named SDOBDDeviceName.
     */
    @SuppressLint("MissingPermission")
    private void startSoftMeter()
    {
        try {
            // getDefaultAdapter returns null on a device without Bluetooth. The exception that
            // follows lands in the catch, like a missing adapter does.
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                // Matched by exact bonded name, and the first match is used.
                if (SDOBDDeviceName.equals(device.getName())) {
                    softMeter = new OBDII_Bluetooth(this, device, SDUnitOfDistance);
                    softMeter.setBluetoothConnectionCallback(this);
                    softMeter.start();
                    return;
                }
            }
            // Thrown so that a missing adapter is reported through the same listeners as any other
            // failure.
            throw new IllegalStateException("no paired adapter " + SDOBDDeviceName);
        } catch (Exception e) {
            // Every registered listener gets the message. With none registered, the failure goes
            // unreported.
            for (IMessageListener listener : msg_listeners.values())
                listener.exception("[exception in AVL_Service][startSoftMeter][" + e.getMessage() + "]");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks Android to recreate the service after it is killed. The redelivered
        // null intent is ignored here.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Closes what onCreate and startPermitted opened: the socket, the meter if it was started,
        // and the location updates.
        WebSocketClient.getInstance().disconnect();
        if (softMeter != null)
            softMeter.cancel();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Sends "type^payload" to the dispatch server; the header values are logged with it.
     */
    public void sendMessageToServer(String payload, String type, int... header)
    {
        // Example: type "SDTR" and payload "40.1^-73.2^42^PU^ARRIVED" give the frame
        // "SDTR^40.1^-73.2^42^PU^ARRIVED". The header values are only logged, never sent.
        String frame = type + "^" + payload;
        WebSocketClient.getInstance().sendMessage(frame);
        TaxiPlexer.WriteinLogFile("AVL_Service", "\n" + get_HHMMSSsss() + " >> " + frame + " " + Arrays.toString(header));
    }

    /**
     * A server message "TRIP^field=value^field=value..." becomes a row of the trip list; the field
     * names are those of TaxiPlexer.Trip. "REMOVE^tripNumber=..." withdraws a trip, and "LIST"
     * says that the whole list follows, to replace the one shown.
     */
    @Override
    public void onMessage(String message)
    {
        // Only the text before the first ^ is the type, so "TRIP^tripNumber=42" gives "TRIP". A
        // null message gives an empty type, which the filter below drops.
        String type = message == null ? "" : message.split("\\^", 2)[0];
        // matches requires the whole type to be one of the three words, so "TRIPS" is ignored.
        if (!type.matches("TRIP|REMOVE|LIST"))
            return;
        try {
            // Parsing happens on the calling thread before the screen check, so a malformed
            // message is reported to the listeners even with no screen. "LIST" carries no pairs
            // and so yields a default Trip.
            TaxiPlexer.Trip trip = parseTrip(message);
            TaxiPlexer screen = TaxiPlexer.taxiPlexer;
            // With no screen, the update is dropped rather than queued.
            if (screen == null)
                return;
            // Adapter changes run on the UI thread. type and trip are captured by the lambda.
            screen.runOnUiThread(() -> {
                if (type.equals("TRIP"))
                    screen.updateTrip(trip);
                else if (type.equals("REMOVE"))
                    screen.removeTrip(trip);
                else
                    screen.tripAdapter.clear();
            });
        } catch (Exception e) {
            for (IMessageListener listener : msg_listeners.values())
                listener.exception("[Exception in AVL_Service:onMessage] [" + e.getMessage() + "]");
        }
    }

    static TaxiPlexer.Trip parseTrip(String message) throws Exception
    {
        TaxiPlexer.Trip trip = new TaxiPlexer.Trip();
        // Example: "TRIP^tripNumber=42^isTimeCall=true^nodeColor=#FFFF0000" sets the string "42",
        // the boolean true and a parsed colour. Only the first '=' splits a pair, so a value may
        // contain more of them.
        String[] pairs = message.split("\\^");
        for (int i = 1; i < pairs.length; i++) {
            // A pair without '=' gives -1, and substring(0, -1) throws. An unknown field name
            // throws NoSuchFieldException. Either way the whole message is rejected.
            int eq = pairs[i].indexOf('=');
            // A literal backslash followed by n becomes a real newline, undoing the escaping that
            // sendTripResponse applies to nodeType.
            assign(TaxiPlexer.Trip.class.getField(pairs[i].substring(0, eq)), trip, pairs[i].substring(eq + 1).replace("\\n", "\n"));
        }
        // the manifest rows add up the passenger counts
        Integer.parseInt(trip.ambulatoryPassengerCount);
        // Both parses throw on a non-numeric count, so such a trip never reaches the list, where
        // countManifests parses the same fields.
        Integer.parseInt(trip.wheelchairPassengerCount);
        return trip;
    }

    @Override
    public void onConnect()
    {
        // runOnUiThread lets this callback run from any thread. The screen is checked first, since
        // none may be open.
        if (TaxiPlexer.taxiPlexer != null)
            TaxiPlexer.taxiPlexer.runOnUiThread(() -> TaxiPlexer.taxiPlexer.showConnection(true));
    }

    @Override
    public void onDisconnect()
    {
        if (TaxiPlexer.taxiPlexer != null)
            TaxiPlexer.taxiPlexer.runOnUiThread(() -> TaxiPlexer.taxiPlexer.showConnection(false));
    }

    /**
     * Every meter event is logged with a tab-separated time stamp even when no screen is open. The
     * screen decides whether the miles count.
     */
    private static void showMeter(String text, double milesTravelled)
    {
        TaxiPlexer.WriteinLogFile("OBD", "\n" + get_HHMMSSsss() + "\t" + text);
        if (TaxiPlexer.taxiPlexer != null)
            TaxiPlexer.taxiPlexer.runOnUiThread(() -> TaxiPlexer.taxiPlexer.showMeter(text, milesTravelled));
    }

    @Override
    public void onConnectionStatusChange(boolean status, boolean isELM_Responding, BluetoothDevice device)
    {
        // Example: connected with no ELM answer shows "meter: no ECU", and a disconnect shows
        // "meter off". Status events add no miles.
        showMeter(!status ? "meter off" : isELM_Responding ? "meter on" : "meter: no ECU", 0);
    }

    /**
     * The distance comes in metres; trips keep miles.
     */
    @Override
    public void onDistanceTravelled(double DistanceTravelled, double speed, double TotalDistance)
    {
        // The speed prints with no decimals. Example: 3218.688 metres give 2.0 miles.
        showMeter(String.format(Locale.US, "meter %.0f km/h", speed), DistanceTravelled / 1609.344);
    }

    @Override
    public void onOdometerReading(double odometer)
    {
        // The odometer prints with one decimal and the unit setting as its label, unconverted.
        showMeter(String.format(Locale.US, "odometer %.1f %s", odometer, SDUnitOfDistance), 0);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Stored as text, so TaxiPlexer.lastPosition can prefix them to outgoing messages. Before
        // the first fix its default "0" is used.
        prefs.edit()
             .putString("LastLatitude", String.valueOf(location.getLatitude()))
             .putString("LastLongitude", String.valueOf(location.getLongitude()))
             .apply();
    }
}
