package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ralleren.ncs.voip.ScreenAV;
import ralleren.ncs.voip.StartAVActivityService;

import com.lanmelio.mizudroid.sipstack.PcmUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: Robolectric creates CabDispatch from the manifest; the launcher
 * activity is set up, and the service it starts and binds is created for it.
 */
public class AppHost
{
    public ActivityController<TaxiPlexer> activity;
    public final ServiceController<AVL_Service> service;
    public final Application app = RuntimeEnvironment.getApplication();

    /** The microphone gives a 1 kHz tone, in real time as a device's does (a read blocks while its audio lasts). */
    public static void microphone()
    {
        long[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                for (int i = 0; i + 1 < size; i += 2)
                    PcmUtil.writeSample((int) (8000 * Math.sin(2 * Math.PI * 1000 * at[0]++ / 8000.0)), data, offset + i);
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /** The app with its SIP extension off, as the tests of other jobs want it. */
    public AppHost()
    {
        this(false);
    }

    /** The app on a new install: the user taps Allow on what it asks, once it has asked. */
    public AppHost(boolean sip)
    {
        this(sip, true);
    }

    public AppHost(boolean sip, boolean allow)
    {
        AVL_Service.SDEnableAsteriskExtension = sip;
        microphone();
        service = Robolectric.buildService(AVL_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AVL_Service.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(TaxiPlexer.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).create().startCommand(0, 1);
        idle();
        if (allow)
            allow();
    }

    private ShadowActivity.PermissionsRequest answered;

    /** Grants what the app asked for, as the user taps Allow, until it asks for nothing new; returns what it asked. */
    public List<String> allow()
    {
        List<String> asked = new ArrayList<>();
        idle();
        for (ShadowActivity.PermissionsRequest request; (request = shadowOf(activity.get()).getLastRequestedPermission()) != answered; ) {
            answered = request;
            asked.addAll(List.of(request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            idle();
        }
        return asked;
    }

    /** The next start of that service, passing over the others; null after waiting for it. */
    public Intent startedService(Class<?> service) throws InterruptedException
    {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if (next.getComponent().getClassName().equals(service.getName()))
                    return (found[0] = next) != null;
            return false;
        });
        return found[0];
    }

    /** Runs StartAVActivityService as Android would and shows the ScreenAV it opens. */
    public ActivityController<ScreenAV> openCallScreen() throws Exception
    {
        Intent service = startedService(StartAVActivityService.class);
        Robolectric.buildService(StartAVActivityService.class, service).create().startCommand(0, 1);
        Intent screen;
        do
            screen = shadowOf(app).getNextStartedActivity();
        while (!screen.getComponent().getClassName().equals(ScreenAV.class.getName()));
        return Robolectric.buildActivity(ScreenAV.class, screen).setup();
    }

    /** Sends a command to a baresip phone of sip/start: 4444 the dispatcher, 4445 the customer. */
    public static void phone(int port, String command, String params) throws Exception
    {
        String json = "{\"command\":\"" + command + "\",\"params\":\"" + params + "\",\"token\":\"t\"}";
        try (Socket socket = new Socket("127.0.0.1", port); OutputStream out = socket.getOutputStream()) {
            out.write((json.length() + ":" + json + ",").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(200);
        }
    }

    public static int serverPort()
    {
        return URI.create(AVL_Service.SDServerURL).getPort();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A paired OBD-II adapter of that name, as the phone's Bluetooth settings leave it. */
    public static BluetoothDevice pairAdapter(String name)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        return device;
    }

    /** Runs the main looper, its clock in step with the real one, until the condition holds; false after fifteen seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        return waitFor(condition, 15000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    private int position(String tripNumber)
    {
        for (int i = 0; i < activity.get().tripAdapter.getItemCount(); i++)
            if (activity.get().tripAdapter.getItem(i).tripNumber.equals(tripNumber))
                return i;
        throw new AssertionError("no trip " + tripNumber);
    }

    public View row(String tripNumber)
    {
        RecyclerView list = activity.get().findViewById(R.id.trip_list);
        return list.findViewHolderForAdapterPosition(position(tripNumber)).itemView;
    }

    public TaxiPlexer.Trip trip(String tripNumber)
    {
        return activity.get().tripAdapter.getItem(position(tripNumber));
    }

    /** The driver leaves the screen (back) and opens the app again from the launcher; the service runs on. */
    public void reopen()
    {
        activity.pause().stop().destroy();
        activity = Robolectric.buildActivity(TaxiPlexer.class).setup();
        idle();
    }

    public void stop()
    {
        activity.pause().stop().destroy();
        service.destroy();
        idle();
    }

    /** The visible text of the screen, one line a row of the list. */
    public String screenText()
    {
        idle();
        StringBuilder text = new StringBuilder();
        collect(activity.get().getWindow().getDecorView(), text);
        return text.toString().replaceAll("(?m)^ +| +$", "").replaceAll("\n+", "\n").trim();
    }

    private static void collect(View view, StringBuilder text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText().toString().replace('\n', ' ')).append("  ");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
                if (group instanceof RecyclerView)
                    text.append('\n');
            }
        } else if (view.getId() == R.id.status_line) {
            text.append('\n');
        }
    }

    /** Draws the screen into a PNG. */
    public void screenshot(String path) throws Exception
    {
        screenshot(activity.get(), path);
    }

    public static void screenshot(android.app.Activity screen, String path) throws Exception
    {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
