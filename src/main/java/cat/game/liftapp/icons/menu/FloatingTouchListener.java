/*
 * Turns touches on an overlay window into drags, taps, long presses and drops. A press records
 * where the window and the pointer start and schedules a long-press task that shows the trash
 * zone; each move shifts the window by the pointer's offset, kept inside the screen minus the
 * system insets. On release, a drop onto the trash zone hides the view, a small movement counts as
 * a click, and anything else snaps the window to the nearer side edge, reports the side through
 * ViewSideCallback and saves the position. Screen size and insets come from FloatingService, which
 * also receives the relative position.
 */
package cat.game.liftapp.icons.menu;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Handles touch events for the floating icons overlay.
 * Supports dragging the button around, quick taps, and long-press to show trash zone.
 */
public class FloatingTouchListener implements View.OnTouchListener {

    private final FloatingService service;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final RelativeLayout view;
    private final ViewSideCallback callback;
    private final SaveLoadHelper saveLoadHelper;
    private final TrashZoneController trashZone;

    /**
     * Captured on ACTION_DOWN; every move and the release are measured from these, not from the
     * previous event.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
    /**
     * Reset on each ACTION_DOWN, so the trash zone is shown at most once per press.
     */
    private boolean longPressTriggered = false;

    /**
     * Runnable that triggers long-press: shows the trash zone.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!longPressTriggered) {
                longPressTriggered = true;

                if (trashZone != null) {
                    trashZone.show();
                }
            }
        }
    };

    /**
     * Possible screen sides to snap the button.
     */
    public enum Side { LEFT, RIGHT }

    /**
     * Callback when the button is snapped to a side.
     */
    public interface ViewSideCallback {
        void onSideChanged(Side side);
    }

    public FloatingTouchListener(FloatingService service,
                                 RelativeLayout view,
                                 WindowManager wm,
                                 WindowManager.LayoutParams params,
                                 ViewSideCallback callback,
                                 SaveLoadHelper saveLoadHelper,
                                 TrashZoneController trashZone) {
        this.service = service;
        this.windowManager = wm;
        this.params = params;
        this.view = view;
        this.callback = callback;
        this.saveLoadHelper = saveLoadHelper;
        this.trashZone = trashZone;

        // Runs before the view may have been laid out; view.getWidth() is then 0 and the midpoint
        // test uses params.x alone.
        updateSide();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                longPressTriggered = false;
                // Fires after 400 ms unless UP or CANCEL removes it first; moving does not remove
                // it, so holding while dragging still shows the trash zone.
                view.postDelayed(longPressRunnable, 400);
                return true;

            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                return true;

            case MotionEvent.ACTION_UP:
                view.removeCallbacks(longPressRunnable);
                handleRelease(v, event);
                return true;

            // Returns false and leaves the window where the last move put it, with no snap and no
            // save.
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(longPressRunnable);
                break;
        }
        return false;
    }

    /**
     * Updates position while dragging, and restricts movement within screen bounds.
     */
    private void handleMove(MotionEvent event) {
        Rect inset = service.getSystemInsets();
        int screenW = service.getScreenWidth();
        int screenH = service.getScreenHeight();
        int viewW = params.width;
        int viewH = params.height;

        int leftBound = inset.left;
        // For example, screenW 1080, viewW 150 and inset.right 0 give rightBound 930.
        int rightBound = screenW - viewW - inset.right;
        int topBound = inset.top;
        int bottomBound = screenH - viewH - inset.bottom;

        // Computed from the start values each time, so truncation to int never builds up over many
        // moves.
        params.x = initialX + (int) (event.getRawX() - initialTouchX);
        params.y = initialY + (int) (event.getRawY() - initialTouchY);

        // With the bounds above, x 1000 becomes 930 and x -20 becomes inset.left.
        params.x = Math.max(leftBound, Math.min(params.x, rightBound));
        params.y = Math.max(topBound, Math.min(params.y, bottomBound));

        windowManager.updateViewLayout(view, params);

        if (trashZone != null) {
            // Passes the finger's raw Y, not the window's y.
            trashZone.updateDragPosition((int) event.getRawY());
        }
    }

    /**
     * Handles drop/tap/snap after user releases the button.
     */
    private void handleRelease(View v, MotionEvent event) {
        float deltaX = Math.abs(event.getRawX() - initialTouchX);
        float deltaY = Math.abs(event.getRawY() - initialTouchY);
        Rect inset = service.getSystemInsets();

        // Checked before the tap test, so a drop wins over a click or snap and no position is
        // saved.
        if (trashZone != null && trashZone.drop()) {
            view.setVisibility(View.GONE);
            return;
        }

        // Both axes must stay under 10 raw pixels; a move of 6 by 8 clicks, 12 by 0 snaps.
        if (deltaX < 10 && deltaY < 10) {
            v.performClick();
        } else {
            int screenW = service.getScreenWidth();
            int viewW = params.width;

            // Compares the window's centre with the screen's centre: x 400 and viewW 150 give 475,
            // below 540 on a 1080 screen, so it snaps left to inset.left.
            if (params.x + viewW / 2 < screenW / 2) {
                params.x = inset.left;
                callback.onSideChanged(Side.LEFT);
            } else {
                params.x = screenW - viewW - inset.right;
                callback.onSideChanged(Side.RIGHT);
            }

            windowManager.updateViewLayout(view, params);
            savePositionPercent();
        }
    }

    /**
     * Detects which side of the screen the button is now on.
     */
    private void updateSide() {
        int screenW = service.getScreenWidth();
        // Uses the view's measured width here, unlike handleMove and handleRelease, which use
        // params.width.
        if (params.x + view.getWidth() / 2 < screenW / 2) {
            callback.onSideChanged(Side.LEFT);
        } else {
            callback.onSideChanged(Side.RIGHT);
        }
    }

    /**
     * Saves the button position relative to screen size.
     */
    private void savePositionPercent() {
        Rect inset = service.getSystemInsets();

        // Reloads the stored data first, since SavePlayerData writes the object that GetPlayerData
        // last built; ButtonPosX keeps the loaded value.
        SaveLoadHelper.PlayerData data = saveLoadHelper.GetPlayerData();
        int screenW = service.getScreenWidth();
        int screenH = service.getScreenHeight();
        // For example, screenW 1080, width 150 and right inset 0 give freeW 930. A right snap
        // gives x=930, relativeX 1.0 and IsOnRightSide true.
        int freeW = screenW - params.width - inset.right;
        // Top inset is subtracted as well because relativeY is measured from inset.top; screenH
        // 2000, height 150 and top 80 give freeH 1770, so y 80 maps to 0.0.
        int freeH = screenH - params.height - inset.top - inset.bottom;

        data.ButtonPosY = params.y;
        data.IsOnRightSide = params.x >= freeW;
        // Float division, so a freeW of 0 yields infinity or NaN instead of throwing.
        service.relativeX = (float) params.x / freeW;
        service.relativeY = (float) (params.y - inset.top) / freeH;

        saveLoadHelper.SavePlayerData();
    }

    /**
     * Utility to convert dp to px.
     */
    private int dpToPx(int dp) {
        // Truncates: density 2.75 turns 10 dp into 27 px.
        float scale = service.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }
}
