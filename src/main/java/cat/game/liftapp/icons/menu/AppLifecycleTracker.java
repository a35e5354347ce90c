package cat.game.liftapp.icons.menu;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;

/**
 * --- AppLifecycleTracker ---
 *
 * This class tracks the lifecycle of all visible activities in the application
 * and manages the start/stop of the FloatingService (the icon overlay) depending
 * on whether the app is in the foreground or background.
 *
 * It also handles overlay permission requests and ensures that the floating
 * icons service is started/stopped at the right moments without conflicts.
 */
public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "AppLifecycleTracker";

    /**
     * The receiver below listens for this action. EXTRA_STARTED carries the result and is read
     * with a default of false, so a broadcast without it counts as a failed start.
     */
    private static final String ACTION_OVERLAY_STATE = "com.valrinix.unity.core.OVERLAY_SERVICE_STATE";
    private static final String EXTRA_STARTED = "started";

    /** Delay before starting the overlay service to avoid rapid start/stop */
    private static final long START_DEBOUNCE_MS = 200L;
    /** Delay before stopping the overlay service to avoid stale UI actions */
    private static final long STOP_DEBOUNCE_MS = 150L;

    /** Singleton instance of the tracker */
    private static volatile AppLifecycleTracker sInstance;

    /** Temporary receiver to listen for overlay service start/stop results */
    private static BroadcastReceiver sStateReceiver;
    /** Callback to notify outside code when overlay service starts/stops */
    private static ForegroundIconsServiceCallback sCallback;


    /** Application context */
    private final Context appContext;

    /** Handler to post delayed tasks on main thread */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Reference-counting of visible activities */
    private int visibleActivities = 0;

    /** Last activity that was in the foreground */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    /** Whether we are in the middle of requesting overlay permission */
    private boolean pendingPermission = false;

    /** Debounced runnables for starting/stopping overlay service */
    private final Runnable startIconsRunnable = this::requestStartIconsNow;
    private final Runnable stopIconsRunnable = this::requestStopIconsNow;

    /**
     * Public method to help start floating icons service with permission request if
     * needed.
     */
    public static void tryStartFloatingIconsForegroundService(Activity activity,
                                                              ForegroundIconsServiceCallback callback,
                                                              boolean requestPermissionIfNeeded) {
        // Returns without storing or calling the callback, so the caller hears nothing in this
        // case.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Must run before the sInstance uses below; the first call creates the singleton and
        // registers it for lifecycle callbacks.
        ensureRegistered(activity.getApplication());

        // requestStartIconsNow checks permission and finishing state on this activity, so it is
        // set before any start attempt.
        sInstance.lastActivity = new WeakReference<>(activity);

        // Replaces any earlier callback, so only the latest caller is notified. The receiver is
        // also replaced so that only one is registered.
        AppLifecycleTracker.sCallback = callback;
        ensureOneShotReceiver(activity.getApplication());

        // 1) There are no permissions granted
        if (!isPermissionsGranted(activity)) {

            // Request permission on user's action
            if (requestPermissionIfNeeded) {
                // Marks the next onActivityResumed as the return from the settings screen. There
                // the permission is checked again, and the callback gets false if it is still
                // denied.
                sInstance.pendingPermission = true;
                
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())
                );
                // Opens the overlay settings screen as a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            }
        }
        // 2) Permissions are granted -> start right away if no activity is visible
        else {
            // The count starts at zero on registration, so activities started before
            // ensureRegistered are not counted. A nonzero count defers the start to
            // onActivityStopped.
            if (sInstance.visibleActivities == 0
                && isPermissionsGranted(activity)) {

                sInstance.requestStartIconsNow();
            }
        }
    }

    /**
     * Register this tracker inside the application, once.
     */
    private static void ensureRegistered(Application app) {
        // Lock-free fast path. sInstance is volatile, which makes the double check below valid.
        if (sInstance != null) {
            return;
        }

        synchronized (AppLifecycleTracker.class) {
            if (sInstance == null) {
                sInstance = new AppLifecycleTracker(app);
                app.registerActivityLifecycleCallbacks(sInstance);
            }
        }
    }

    /** Private constructor */
    private AppLifecycleTracker(Application app) {
        // Only the application context is kept, so the singleton holds no activity.
        this.appContext = app.getApplicationContext();
    }

    /** Actually starts the floating icons service */
    private void requestStartIconsNow() {
        Log.w(TAG, "requestStartIconsNow(); sInstance.lastActivity=" + sInstance.lastActivity.get());

        if (sInstance.lastActivity.get() != null) {
            Log.w(TAG, "requestStartIconsNow(); isPermissionsGranted(sInstance.lastActivity.get())=" + isPermissionsGranted(sInstance.lastActivity.get()));
            Log.w(TAG, "requestStartIconsNow(); sInstance.lastActivity.get().isFinishing())=" + sInstance.lastActivity.get().isFinishing());
        }

        // The activity is held weakly and may be gone. No start happens without overlay permission
        // or while that activity is finishing.
        if (sInstance.lastActivity.get() != null
            && isPermissionsGranted(sInstance.lastActivity.get())
            && !sInstance.lastActivity.get().isFinishing()) {
            
            Intent intent = new Intent(appContext, FloatingService.class);
            // A service started this way must call startForeground within the system's time limit.
            appContext.startForegroundService(intent);
        }
    }

    /** Actually stops the floating icons service */
    private void requestStopIconsNow() {
        appContext.stopService(new Intent(appContext, FloatingService.class));
    }

    /** Debounced start of the overlay service */
    private void requestStartIconsDebounced() {
        // Removing the runnable before posting keeps at most one start pending. Repeated calls
        // within 200 ms push the start later.
        ui.removeCallbacks(startIconsRunnable);
        ui.postDelayed(startIconsRunnable, START_DEBOUNCE_MS);
    }

    /** Debounced stop of the overlay service */
    private void requestStopIconsDebounced() {
        ui.removeCallbacks(stopIconsRunnable);
        ui.postDelayed(stopIconsRunnable, STOP_DEBOUNCE_MS);
    }

    /**
     * Creates a one-shot receiver that listens for the result
     * of starting/stopping the overlay service.
     */
    private static void ensureOneShotReceiver(Application app) {
        // Only one state receiver is registered at a time. Unregister errors are ignored because
        // the receiver may already have removed itself.
        if (sStateReceiver != null) {
            try {
                app.unregisterReceiver(sStateReceiver);
            } catch (Exception ignored) {
            }
            sStateReceiver = null;
        }

        sStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean started = intent.getBooleanExtra(EXTRA_STARTED, false);

                if (sCallback != null) {
                    sCallback.onForegroundIconsServiceStarted(started);

                    // Cleared so the callback fires at most once per request.
                    sCallback = null;
                }

                try {
                    // The receiver removes itself after the first broadcast, which makes it
                    // one-shot.
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                
                sStateReceiver = null;
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_OVERLAY_STATE);

        // RECEIVER_NOT_EXPORTED exists from API 33. It stops broadcasts from other apps reaching
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(sStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(sStateReceiver, filter);
        }
    }


    // Activity lifecycle callbacks
    @Override 
    public void onActivityCreated(Activity a, Bundle b) {}

    @Override 
    public void onActivityStarted(Activity a) {
        // When the first activity becomes visible, any pending start is cancelled and a stop is
        // scheduled, so the overlay is not shown while the app is in the foreground.
        if (visibleActivities == 0) {
            ui.removeCallbacks(startIconsRunnable);
            requestStopIconsDebounced();
        }
        visibleActivities++;
    }

    @Override 
    public void onActivityResumed(Activity a) {
        if (a == null || a.isFinishing()) {
            return;
        }

        lastActivity = new WeakReference<>(a);

        if (pendingPermission) {
            pendingPermission = false;

            if (isPermissionsGranted(a)) {
                ensureOneShotReceiver(a.getApplication());

                if (visibleActivities == 0) {
                    requestStartIconsDebounced();
                }
            } else {
                if (sCallback != null) {
                    sCallback.onForegroundIconsServiceStarted(false);

                    sCallback = null;
                }
            }
        } else {
            // Any ordinary resume inside the app schedules the overlay to stop.
            requestStopIconsDebounced();
        }
    }

    @Override 
    public void onActivityPaused(Activity a) {}

    @Override 
    public void onActivityStopped(Activity a) {
        // A finishing activity lowers the count, since its start was counted, but schedules no
        // start.
        if (a == null) {
            return;
        }
        
        // Clamped at zero because stops can arrive for activities started before registration,
        // which were never counted.
        visibleActivities = Math.max(0, visibleActivities - 1);
        // The last visible activity has stopped, so the app is in the background. The overlay is
        // started after the debounce.
        if (visibleActivities == 0 && !a.isFinishing() && isPermissionsGranted(a)) {
            requestStartIconsDebounced();
        }
    }

    @Override 
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

    @Override 
    public void onActivityDestroyed(Activity a) {}

    /** Checks whether the app has the permission to draw overlays */
    public static boolean isPermissionsGranted(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    /** Starts the given intent from the activity, logging the call for SafeDK */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent starts nothing; the call is still logged.
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
