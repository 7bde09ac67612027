/*
 * Moves a window added through WindowManager as the finger drags it. A press records the window
 * origin and the raw touch point. Each move past the touch slop shifts the window by the finger's
 * offset. The release either reports the final position to the listener or, when no drag happened,
 * performs a click.
 */
package ralleren.ncs.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Drags a floating window with the finger, lets a tap through as a click, and reports the new
 * position when a drag ends.
 */
public class FloatingDragTouchListener implements View.OnTouchListener
{
    public interface PositionListener
    {
        void onPositionChanged(int posX, int posY);
    }

    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    private final View floatingView;
    private final PositionListener listener;
    private int startX, startY;
    private float touchX, touchY;
    private boolean dragging;

    public FloatingDragTouchListener(WindowManager.LayoutParams params, WindowManager windowManager, View floatingView, PositionListener listener)
    {
        this.params = params;
        this.windowManager = windowManager;
        this.floatingView = floatingView;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                // Raw screen coordinates are used because the view moves with the window, so
                // view-relative coordinates would shift under the finger during the drag.
                touchX = event.getRawX();
                touchY = event.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - touchX), dy = (int) (event.getRawY() - touchY);
                // Small moves still count as a tap: dx 3 and dy 4 give a distance of 5, and while
                // that is below the scaled slop the window stays put. Once dragging is set, it
                // stays set until the next press.
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop())
                    return true;
                dragging = true;
                params.x = startX + dx;
                params.y = startY + dy;
                windowManager.updateViewLayout(floatingView, params);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging)
                    listener.onPositionChanged(params.x, params.y);
                else
                    v.performClick();
                return true;
        }
        // Any other action, including ACTION_CANCEL, is left unhandled, so a cancelled drag
        // reports no position.
        return false;
    }
}
