/*
 * A sticky foreground service. Once it has overlay permission, it keeps power and
 * close-system-dialogs receivers registered for its whole life. A power-connected broadcast builds
 * the overlay, takes a wake lock, starts LockScreenActivity if the keyguard is locked, and records
 * the start. Every closing path goes through closeChargingScreen, which undoes those steps,
 * records the reason and may launch the app. chargingView is the shared guard: a second show or
 * close while it is in that state does nothing. The static Instance lets other code reach the
 * running service.
 */
package com.valrinix.unity.mycat;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.valrinix.unity.mycat.AnalyticsHelper.ChargingFinishedAction;

/**
 * Foreground service behind the charging screen. While it runs, plugging in the charger shows a
 * full-screen overlay with the battery level over the lock screen; a tap, a swipe, the close
 * button, unplugging, the home key or the service's end closes it. Each showing is recorded by
 * AnalyticsHelper, and Config.txt (ConfigHelper) decides the wake lock, the close button and
 * whether the app opens afterwards.
 */
public class ChargingForegroundService extends Service {

    private static final String TAG = "Charging_ChargingForegroundService";
    /** OverlayPermissionHelper's one-shot receiver listens for this action. */
    private static final String ACTION_CHARGING_STATE = "com.valrinix.unity.mycat.CHARGING_SERVICE_STATE";
    /**
     * Boolean extra. It is true once both receivers are registered, and false when the service
     * stops at once for lack of overlay permission.
     */
    private static final String EXTRA_STARTED = "started";
    private static final String CHANNEL_ID = "charging_service_ch";
    private static final int NOTIF_ID = 9201;

    /** The running service, null when none runs. */
    public static ChargingForegroundService Instance;

    private WindowManager windowManager;
    private AnalyticsHelper analyticsHelper;
    /**
     * Read again at each showing and kept for the matching close, which checks
     * OpenAppAfterChargingClose.
     */
    private ConfigHelper.ConfigData config;
    /**
     * Non-null exactly while the overlay is attached. showChargingScreen returns early when it is
     * set and closeChargingScreen returns early when it is null, so repeated connect, disconnect
     * or key events do nothing.
     */
    private View chargingView;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver homeReceiver;

    /**
     * Both the home key and the recent-apps key end the screen with the same homeButton action.
     */
    private final OnHomePressedListener homeListener = new OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            closeChargingScreen(ChargingFinishedAction.homeButton);
        }

        @Override
        public void onHomeLongPressed() {
            closeChargingScreen(ChargingFinishedAction.homeButton);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // The notification goes up before any check, so the service is already in the foreground
        // even on the path that stops at once.
        startForeground(NOTIF_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_small)
                .setContentTitle("Charging screen active")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build());
        // Set before the permission check, so Instance is briefly non-null even on the early-stop
        // path; onDestroy clears it.
        Instance = this;

        // Without overlay permission the charging screen can never be shown.
        if (!Settings.canDrawOverlays(this)) {
            // On this path windowManager, analyticsHelper and both receivers stay null. onDestroy
            // copes because closeChargingScreen returns at its guard and the receiver checks skip
            // unregistering.
            sendState(false);
            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        analyticsHelper = new AnalyticsHelper(getApplication());

        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                    showChargingScreen();
                } else {
                    closeChargingScreen(ChargingFinishedAction.disconnect);
                }
            }
        };
        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerSystemReceiver(powerReceiver, powerFilter);

        // The home key and the recent-apps key close the system dialogs with these reasons.
        homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Any other reason is ignored and leaves the screen up.
                if ("homekey".equals(reason)) {
                    homeListener.onHomePressed();
                } else if ("recentapps".equals(reason)) {
                    homeListener.onHomeLongPressed();
                }
            }
        };
        registerSystemReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Sent only after both receivers are registered, so a listener that hears true can count
        // on charging events being caught.
        sendState(true);
    }

    private void registerSystemReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, a receiver registered at runtime must state whether it is exported.
        // These broadcasts come from the system, outside the app, so the receiver is marked
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void sendState(boolean started) {
        // setPackage keeps the broadcast inside this app's own package.
        sendBroadcast(new Intent(ACTION_CHARGING_STATE)
                .setPackage(getPackageName())
                .putExtra(EXTRA_STARTED, started));
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance with no sound and no badge keeps the ongoing notification quiet. Creating
        // a channel with the same ID on each onCreate is allowed.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Charging screen", NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent and
        // flags are not used.
        return START_STICKY;
    }

    private void showChargingScreen() {
        if (chargingView != null) return;

        ConfigHelper configHelper = new ConfigHelper(getApplication());
        config = configHelper.GetConfigData();
        // Without Config.txt the defaults hold: the app stays closed, no timed wake lock, no button.
        if (config == null) {
            config = configHelper.new ConfigData();
        }

        FrameLayout root = new FrameLayout(this);
        // An alpha of 230 out of 255 makes the backdrop about 90% opaque black.
        root.setBackgroundColor(Color.argb(230, 0, 0, 0));

        TextView levelText = new TextView(this);
        // The level is read once, when the screen is built, and does not update while the screen
        // stays up.
        levelText.setText(getBatteryPercent() + "%");
        levelText.setTextColor(Color.WHITE);
        levelText.setTextSize(48);
        root.addView(levelText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (config.ShowCloseButton) {
            Button closeButton = new Button(this);
            closeButton.setText("Close");
            closeButton.setOnClickListener(v -> closeChargingScreen(ChargingFinishedAction.closeButton));
            root.addView(closeButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        // A touch that moves farther than the touch slop is a swipe, anything shorter a tap.
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        float[] down = new float[2];
        root.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down[0] = event.getRawX();
                down[1] = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: with a slop of 24 px, a release 10 px right and 30 px down from the
                // press gives a distance of 31.6, a swipe. A release 10 and 20 px away gives 22.4,
                // a tap.
                boolean swiped = Math.hypot(event.getRawX() - down[0], event.getRawY() - down[1]) > touchSlop;
                closeChargingScreen(swiped ? ChargingFinishedAction.swipe : ChargingFinishedAction.tap);
            }
            // Returning true consumes the DOWN, so the root also receives the rest of the gesture
            // up to its UP. The close button is a child and handles its own touches first.
            return true;
        });

        // The flags ask for the window to show over the keyguard, turn the display on and keep it
        // on while attached. LAYOUT_IN_SCREEN lays it out over the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(root, params);
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "charging screen not shown", e);
            // chargingView stays null here, so no wake lock is taken and nothing is recorded. The
            // next power-connected broadcast tries again.
            return;
        }
        chargingView = root;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A new lock is made at each showing; closeChargingScreen releases it and drops the
        // reference.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        if (config.WakeLockHoldSeconds > 0) {
            // Example: WakeLockHoldSeconds of 30 holds the lock for 30,000 ms, then it lapses by
            // itself. Zero or less holds it until the close releases it. The long literal keeps
            // large values from overflowing int.
            wakeLock.acquire(config.WakeLockHoldSeconds * 1000L);
        } else {
            wakeLock.acquire();
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // LockScreenActivity starts only over a locked keyguard. The close finishes it through its
        // static Instance.
        if (keyguardManager.isKeyguardLocked()) {
            startActivity(new Intent(this, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        analyticsHelper.trackChargingStarted();
    }

    private int getBatteryPercent() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With no sticky battery broadcast, the defaults of level 0 and scale 100 give 0%.
        int level = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division scales and truncates: level 57 on a scale of 200 gives 5700 / 200 =
        // 28%.
        return level * 100 / scale;
    }

    private void closeChargingScreen(ChargingFinishedAction action) {
        // With no overlay up, this records nothing. That covers a disconnect while no screen
        // shows, and onDestroy after the user already closed it.
        if (chargingView == null) return;

        try {
            // Any exception from removing the view is swallowed, so the wake lock and activity
            // cleanup below still run.
            windowManager.removeView(chargingView);
        } catch (Exception ignored) {
        }
        chargingView = null;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;

        // Static Instance is cleared here, so a later close does not finish the same activity
        // twice.
        if (LockScreenActivity.Instance != null) {
            LockScreenActivity.Instance.finish();
            LockScreenActivity.Instance = null;
        }

        analyticsHelper.trackChargingFinished(action);

        // Only tap, swipe and the close button count as the user's choice; disconnect, homeButton
        // and destroy never open the app.
        boolean byUser = action == ChargingFinishedAction.tap || action == ChargingFinishedAction.swipe
                || action == ChargingFinishedAction.closeButton;
        if (byUser && config.OpenAppAfterChargingClose) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage gives null when the package has no launcher activity;
            // nothing starts then.
            if (launch != null) {
                startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // ReviveWorker starts the service again once the task is gone.
        WorkManager.getInstance(getApplicationContext()).enqueue(OneTimeWorkRequest.from(ReviveWorker.class));
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called when a time-limited foreground service type uses up its allowed time. Stopping
        // here runs onDestroy and its cleanup.
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        // Closes any overlay first, recorded as destroy, before the receivers are unregistered.
        closeChargingScreen(ChargingFinishedAction.destroy);
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
            homeReceiver = null;
        }
        Instance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding returns no interface.
        return null;
    }
}
