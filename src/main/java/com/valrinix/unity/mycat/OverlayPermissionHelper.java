/*
 * Starts ChargingForegroundService once the app may draw overlays, and first sends the user to the
 * system overlay settings when it may not. Each request stores the activity, the callback and a
 * waiting flag in static fields, so a new request replaces any pending one. The single lifecycle
 * listener waits for the same activity class to resume, then starts the service or reports
 * failure. A one-shot broadcast receiver passes the service's started flag to the callback, which
 * is cleared after its first use.
 */
package com.valrinix.unity.mycat;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;

public class OverlayPermissionHelper implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = OverlayPermissionHelper.class.getSimpleName();
    private static final String EXTRA_STARTED = "started";
    /**
     * Held weakly so a pending request does not keep the activity alive.
     */
    private static WeakReference<Activity> sActivityRef;
    /**
     * True only between sending the user to settings and the first matching resume.
     */
    private static boolean sWaiting;
    private static BroadcastReceiver sStateReceiver; // one-shot receiver to get start result
    private static ForegroundChargingServiceCallback sCallback;
    // The one lifecycle listener, so repeated requests never register a second one.
    private static final OverlayPermissionHelper sLifecycleCallbacks = new OverlayPermissionHelper();


    public static void tryStartChargingForegroundService(Activity activity) {
        tryStartChargingForegroundService(activity, null);
    }

    public static boolean isPermissionGranted(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    public static void tryStartChargingForegroundService(Activity activity, ForegroundChargingServiceCallback callback) {
        sActivityRef = new WeakReference<>(activity);
        sCallback = callback;

        // Registered before any start, so the service's state broadcast cannot arrive before a
        // receiver exists.
        ensureOneShotReceiver(activity.getApplication());

        if (!isPermissionGranted(activity)) {
            sWaiting = true;

            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            OverlayPermissionHelper.safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity,intent);

            // Removing first keeps a repeated request from registering the listener twice and
            // getting each resume twice.
            activity.getApplication().unregisterActivityLifecycleCallbacks(sLifecycleCallbacks);
            activity.getApplication().registerActivityLifecycleCallbacks(sLifecycleCallbacks);
        } else {
            startService(activity);
        }
    }

    // --- Lifecycle: when user returns from settings ---
    @Override
    public void onActivityResumed(Activity activity) {
        if (!sWaiting) return;

        Activity ref = (sActivityRef != null) ? sActivityRef.get() : null;
        // Matches by class name rather than identity, so a recreated instance of the same activity
        // still counts.
        if (ref == null || !activity.getLocalClassName().equals(ref.getLocalClassName()))
            return;

        sWaiting = false;

        activity.getApplication().unregisterActivityLifecycleCallbacks(this);

        if (Settings.canDrawOverlays(activity)) {
            // Permission granted: (re)start to be safe
            if (isPermissionGranted(activity)) {
                // Replaces the receiver with a fresh one for this start.
                ensureOneShotReceiver(activity.getApplication());
                startService(activity);
            } else {
                stopService(activity);
            }
        } else {
            // Denial is reported as false, and clearing the callback means a later broadcast finds
            // none to call.
            if (sCallback != null) {
                sCallback.onForegroundChargingServiceStarted(false);
                sCallback = null;
            }
        }
    }
    private static void startService(Context activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ChargingForegroundService.class);
        // ContextCompat uses startForegroundService on API 26 and later and startService below.
        ContextCompat.startForegroundService(activity, intent);
    }

    private static void stopService(Context activity) {
        // Does nothing while no service instance is recorded; otherwise the service's own context
        // issues the stop.
        if(ChargingForegroundService.Instance!=null){
            Intent intent = new Intent();
            intent.setClass(activity, ChargingForegroundService.class);
            ChargingForegroundService.Instance.stopService(intent);
        }
    }

    // --- Listen for service result and fire callback once ---
    private static void ensureOneShotReceiver(Application app) {
        // Unregister errors are ignored, and the field is nulled before a new receiver replaces
        // it.
        if (sStateReceiver != null) {
            try {
                app.unregisterReceiver(sStateReceiver);
            } catch (Exception ignore) {
            }
            sStateReceiver = null;
        }
        sStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // A broadcast without the extra counts as not started.
                boolean started = i.getBooleanExtra(EXTRA_STARTED, false);
                if (sCallback != null) {
                    sCallback.onForegroundChargingServiceStarted(started);
                    sCallback = null;
                }
                try {
                    // Unregistering itself means only the first state broadcast is handled.
                    c.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                sStateReceiver = null;
            }
        };
        IntentFilter filter = new IntentFilter("com.valrinix.unity.mycat.CHARGING_SERVICE_STATE");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(sStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(sStateReceiver, filter);
        }
    }

    /**
     * The remaining lifecycle callbacks are empty; only onActivityResumed acts.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Logs the call, then starts the activity; a null intent is skipped without starting anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
