/*
 * Shows a draggable icon in a system overlay window while the service runs, and starts the
 * TaxiPlexer activity when the icon is tapped. onCreate inflates the layout and places it at a
 * position read from AVL_Service.prefs. If nothing is saved, the default is the start edge near
 * the bottom of the screen. It hands the shared layout params to FloatingDragTouchListener, whose
 * callback passes positions to persistPosition. A tap stops the service, and onDestroy then
 * removes the view. Exceptions in each method are written to the log file instead of being thrown.
 */
package ralleren.ncs.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.R;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.utils.FloatingDragTouchListener;

public class FloatingWidgetService extends Service {

    private WindowManager windowManager;
    private View floatingView;

    private final String PREF_FLOATING_X = "pref_floating_x";
    private String PREF_FLOATING_Y = "pref_floating_y";

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            LayoutInflater inflater = LayoutInflater.from(this);
            floatingView = inflater.inflate(R.layout.layout_floating_widget, null);

            int layoutType;
            // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on, and TYPE_PHONE on
            // older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutType = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath, and TRANSLUCENT
            // keeps the widget's transparent areas see-through.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // With TOP and START gravity, x and y are offsets from the top-start corner, which is
            // the frame the saved values use.
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = AVL_Service.prefs.getInt(PREF_FLOATING_X, 0);
            params.y = AVL_Service.prefs.getInt(PREF_FLOATING_Y, getBottomOffset());

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(floatingView, params);

            ImageView floatingIcon = floatingView.findViewById(R.id.floating_icon);
            // The listener gets the same params object and window manager, so it can move the live
            // view and report the final coordinates for saving.
            floatingIcon.setOnTouchListener(new FloatingDragTouchListener(params, windowManager, floatingView, (posX, posY) ->
                persistPosition(posX, posY)));

            floatingIcon.setOnClickListener(v -> {
                Intent launchIntent = new Intent(FloatingWidgetService.this, TaxiPlexer.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
                // Stopping the service leads to onDestroy, which takes the overlay off the screen.
                stopSelf();
            });
        } catch (Exception e) {
            TaxiPlexer.WriteinLogFile("FloatingWidgetService", "\n" + AVL_Service.get_HHMMSSsss() + " - " + "Exception in FloatingWidgetService onCreate: " + e.getMessage() + "\n");
        }
    }

    private void persistPosition(int posX, int posY) {
        try {
            AVL_Service.prefs.edit()
                    .putInt(PREF_FLOATING_X, posX)
                    .putInt(PREF_FLOATING_Y, posY)
                    .apply();
        } catch (Exception e) {
            TaxiPlexer.WriteinLogFile("FloatingWidgetService", "\n" + AVL_Service.get_HHMMSSsss() + " - " + "Exception in FloatingWidgetService persistPosition: " + e.getMessage() + "\n");
        }
    }

    /**
     * Gives the default y so the icon sits above the bottom navigation area, for example with
     * density 2 and a height of 2000 px it returns 2000 - 120 - 300 = 1580. Short screens clamp
     * the result to 0.
     */
    private int getBottomOffset() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        float density = getResources().getDisplayMetrics().density;
        int bottomNavPadding = (int) (60 * density);
        int extra = Math.round(150 * density);

        return Math.max(0, metrics.heightPixels - bottomNavPadding - extra);
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            if (floatingView != null) {
                windowManager.removeView(floatingView);
            }
        } catch (Exception e) {
            TaxiPlexer.WriteinLogFile("FloatingWidgetService", "\n" + AVL_Service.get_HHMMSSsss() + " - " + "Exception in FloatingWidgetService onDestroy: " + e.getMessage() + "\n");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind, so the service is only used in its started
        // form.
        return null;
    }
}
