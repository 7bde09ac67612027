package ralleren.ncs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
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

import java.io.FileOutputStream;
import java.net.URI;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: Robolectric creates CabDispatch from the manifest; the launcher
 * activity is set up, and the service it starts and binds is created for it.
 */
public class AppHost
{
    public final ActivityController<TaxiPlexer> activity;
    public final ServiceController<AVL_Service> service;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppHost()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(AVL_Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AVL_Service.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(TaxiPlexer.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).create().startCommand(0, 1);
        idle();
    }

    public static int serverPort()
    {
        return URI.create(AVL_Service.SDServerURL).getPort();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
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
        View root = activity.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
