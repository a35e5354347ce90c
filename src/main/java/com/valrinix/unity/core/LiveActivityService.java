/*
 * Runs a foreground service that shows a game status widget as one custom notification and
 * switches it between a quiet in-app form and a heads-up form once the app really reaches the
 * background. Start intents carry an action: init caches data and posts a blank placeholder,
 * update caches data, posts the quiet widget and starts a 500 ms poll of process importance on a
 * background thread, clear cancels everything, and a button click relaunches the app with a
 * "type|seconds" argument. When the poll sees the app in the background it reposts the widget on
 * the visible channel and, on the layout with a bar, starts a once-per-second countdown on a
 * second thread. The main thread and both worker threads share the cached fields and isVisible,
 * and posts and clears are synchronized on the service so a clear wins over work in flight.
 */
package com.valrinix.unity.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.util.List;

public class LiveActivityService extends Service {

    /**
     * Actions accepted by onStartCommand; the clear action is also the widget's delete intent, so
     * swiping the widget away clears it.
     */
    public static final String ACTION_INIT = "com.valrinix.unity.core.INIT_WIDGET";
    public static final String ACTION_UPDATE = "com.valrinix.unity.core.UPDATE_WIDGET";
    public static final String ACTION_CLEAR = "com.valrinix.unity.core.CLEAR_WIDGET";
    public static final String ACTION_BUTTON_CLICKED = "com.valrinix.unity.core.BUTTON_CLICKED";

    /**
     * Both channels carry the same widget; the visible one is used only for the post made once the
     * app is in the background.
     */
    public static final String CHANNEL_ID_SILENT = "widget_channel_silent";
    /**
     * The widget, the placeholder and every cancel share this one id, so each post replaces the
     * previous notification instead of adding another.
     */
    public static final int NOTIF_ID = 9001;
    public static final String CHANNEL_ID_VISIBLE = "widget_channel_visible";

    /**
     * Registered for activity lifecycle callbacks in onCreate and removed in onDestroy; widget
     * code asks its static isUnityVisible whether the game screen is showing.
     */
    private UnityActivityWatcher watcher;
    private NotificationManager nm;

    /**
     * Handler and thread that run the background-check poll; onDestroy quits the thread.
     */
    private Handler bgHandler;
    private HandlerThread bgThread;

    /**
     * Handler and thread that run the countdown steps of the progress bar.
     */
    private Handler progressHandler;
    private HandlerThread progressThread;

    /** Volatile because the background threads post the widget while the main thread resets it. */
    private volatile boolean isVisible = false;

    /**
     * Widget content cached from the last init or update intent; the strings stay null when an
     * intent lacks them, and fillNotificationViews then shows a single space.
     */
    private String lastText = "";
    private String lastButtonText = "";
    private int lastIconType = 1;
    /**
     * Milliseconds when data was last cached, persisted under progress_prefs so the
     * seconds-since-update value survives a restart of the service.
     */
    private long lastUpdateTime = 0;
    
    /**
     * Cleared by clear or destroy to cancel the background check; the poll checks it before each
     * step and again under the service lock before it posts.
     */
    private volatile boolean allowBackgroundReaction = true;
    /**
     * True while a poll loop is scheduled, so a second update does not start a second loop.
     */
    private boolean waitingForRealBackground = false;
    private boolean hasData = false;
    /**
     * Current poll step, kept so stopBackgroundCheck can remove it from the handler.
     */
    private Runnable bgCheckRunnable;
    
    /**
     * Progress is a fraction where 1 fills the bar; progressTime is the countdown length in
     * seconds, and 0 or less means no countdown.
     */
    private float progressValue = 0f;
    private float progressTime = 0f;
    /**
     * Current countdown step; a queued step that no longer finds itself stored here stops.
     */
    private Runnable progressRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The poll thread runs at foreground priority so its 500 ms retries are not delayed behind
        // other work.
        bgThread = new HandlerThread("BackgroundCheckThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        progressThread = new HandlerThread("ProgressUpdaterThread");
        progressThread.start();
        progressHandler = new Handler(progressThread.getLooper());

        // Channels must exist before any startForeground or notify call uses their ids.
        createNotificationChannels();
        watcher = new UnityActivityWatcher();
        getApplication().registerActivityLifecycleCallbacks(watcher);
    }

    /**
     * Registers the two channels; registering an id that already exists keeps the user's settings,
     * so changing sound or importance here does not reach devices that already have the channel.
     */
    private void createNotificationChannels() {
        // Сайлентный канал: без звука и вибрации
        NotificationChannel silentChannel = new NotificationChannel(
                CHANNEL_ID_SILENT,
                "Live Activity Silent",
                NotificationManager.IMPORTANCE_LOW
        );
        silentChannel.setDescription("Silent Live Activity notifications");
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(false);
        silentChannel.enableLights(false);
        silentChannel.setShowBadge(false);
        // Secret lockscreen visibility keeps the quiet widget hidden on a locked screen.
        silentChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        // Видимый канал: HIGH, но БЕЗ звука/вибрации
        NotificationChannel visibleChannel = new NotificationChannel(
                CHANNEL_ID_VISIBLE,
                "Live Activity Visible",
                NotificationManager.IMPORTANCE_HIGH
        );

        visibleChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        visibleChannel.setDescription("Visible Live Activity notifications");
        visibleChannel.setSound(null, null);
        visibleChannel.enableVibration(false);
        visibleChannel.enableLights(false);
        visibleChannel.setShowBadge(false);
        visibleChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // setAllowBubbles exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            visibleChannel.setAllowBubbles(false);
        }

        nm.createNotificationChannel(silentChannel);
        nm.createNotificationChannel(visibleChannel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action there is nothing to cache, so only the placeholder is
        // posted to keep a foreground notification; a null intent returns not-sticky, the rest
        // sticky.
        if (intent == null) {
            ensureForeground();
            return START_NOT_STICKY;
        }
        var preferences = this.getSharedPreferences("progress_prefs", MODE_PRIVATE);
        // Restore the persisted update time first, so a button click after a restart measures from
        // it; with no saved value it counts from now.
        lastUpdateTime = preferences.getLong("last_update_time", System.currentTimeMillis());
        String action = intent.getAction();
        if (action == null) {
            ensureForeground();
            return START_STICKY;
        }

        Log.i("[LiveActivityService]", "=>>> onStartCommand; action = " + action);
        switch (action) {
            case ACTION_INIT:
                cacheData(intent);
                ensureForeground();
                break;
            case ACTION_UPDATE:
                cacheData(intent);
                // Post the quiet widget now, then poll until the app really leaves the foreground
                // to repost it as heads-up.
                showNotification(false);
                startBackgroundCheck();
                break;
            case ACTION_CLEAR:
                clearNotification();
                // While the game screen is showing the service keeps running so later updates
                // reuse it; otherwise it stops itself.
                if (!UnityActivityWatcher.isUnityVisible()) {
                    stopSelf();
                }
                break;
            case ACTION_BUTTON_CLICKED:
                // ensureForeground returns at once if a notification is already posted, so this
                // only covers a click arriving before any post.
                ensureForeground();
                onButtonClicked(intent);
                break;
        }

        return START_STICKY;
    }

    /**
     * Posts a blank, silent, minimum-priority placeholder as the foreground notification when
     * nothing is posted yet; synchronized so it cannot interleave with a widget post or a clear.
     */
    private synchronized void ensureForeground() {
        if (isVisible) return;
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID_SILENT)
                .setSmallIcon(R.drawable.ic_app_small)
                .setContentTitle(" ")
                .setContentText(" ")
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        startForeground(NOTIF_ID, n);
        isVisible = true;
    }
    
    @Override
    public void onTimeout(int startId) {
        // The two-argument overload handles timeouts on API 35 and later, so this one returns
        // there and the stop runs once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        handleTimeout(startId);
    }
    
    @Override
    public void onTimeout(int startId, int fgsType) {
        handleTimeout(startId);
    }
    
    /**
     * Drops the foreground notification if one is posted; stopSelf(startId) stops the service only
     * if no newer start has arrived since.
     */
    private void handleTimeout(int startId) {
        if (isVisible) {
            stopForeground(true);
            isVisible = false;
        }
        stopSelf(startId);
    }
    
    /**
     * Copies widget data from the intent, then stamps and persists the update time; missing float
     * extras become 0, which disables the countdown, and a missing icon type becomes 1.
     */
    private void cacheData(Intent intent) {
        lastText = intent.getStringExtra("extra_text");
        lastButtonText = intent.getStringExtra("extra_button_text");
        lastIconType = intent.getIntExtra("extra_icon_type", 1);
        progressValue = intent.getFloatExtra("extra_progress_value", 0f);
        progressTime = intent.getFloatExtra("extra_progress_time", 0f);
        lastUpdateTime = System.currentTimeMillis();
        var preferences = this.getSharedPreferences("progress_prefs", MODE_PRIVATE);
        preferences.edit().putLong("last_update_time", lastUpdateTime).apply();
        hasData = true;
    }

    /**
     * Starts the poll on the background thread unless one is pending, re-arming
     * allowBackgroundReaction and clearing anything left on the handler first.
     */
    private void startBackgroundCheck() {
        if (waitingForRealBackground) {
            Log.i("[LiveActivityService]", "=>>> Background check already running");
            return;
        }

        waitingForRealBackground = true;
        allowBackgroundReaction = true;
        if (bgHandler != null) {
            bgHandler.removeCallbacksAndMessages(null);
        }
        
        bgCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // Проверяем, не отменена ли проверка
                if (!allowBackgroundReaction) {
                    Log.i("[LiveActivityService]", "=>>> Background reaction disabled, stopping");
                    waitingForRealBackground = false;
                    return;
                }
                
                try {
                    // Once the app is out of the foreground, post the widget on the visible
                    // channel and start the countdown; otherwise retry in 500 ms, or 1000 ms after
                    // an error, as long as no clear has come in.
                    if (isAppReallyInBackground()) {
                        Log.i("[LiveActivityService]", "=>>> App is in background, showing visible notification");
                        waitingForRealBackground = false;
                        synchronized (LiveActivityService.this) {
                            // A clear that came in while the processes were read wins.
                            if (!allowBackgroundReaction) return;
                            showNotification(true); // bIsBackgroundEvent = true
                            startProgressUpdater();
                        }
                    } else {
                        Log.i("[LiveActivityService]", "=>>> App still visible, retry...");
                        // Повторяем только если не отменено
                        if (bgHandler != null && allowBackgroundReaction) {
                            bgHandler.postDelayed(this, 500);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e("[LiveActivityService]", "=>>> Error in background check: " + e.getMessage());
                    if (bgHandler != null && allowBackgroundReaction) {
                        bgHandler.postDelayed(this, 1000);
                    }
                }
            }
        };
        
        if (bgHandler != null) {
            bgHandler.post(bgCheckRunnable);
        }
    }
    
    /**
     * Cancels the poll; a step already running sees allowBackgroundReaction false and stops before
     * posting.
     */
    private void stopBackgroundCheck() {
        Log.i("[LiveActivityService]", "=>>> Stopping background check");
        allowBackgroundReaction = false;
        waitingForRealBackground = false;
        if (bgHandler != null && bgCheckRunnable != null) {
            bgHandler.removeCallbacks(bgCheckRunnable);
            bgCheckRunnable = null;
        }
    }

    /**
     * Finds the process named after the package and reports true only when its importance is
     * neither foreground nor visible; a missing manager, list or process counts as still visible,
     * so the poll keeps retrying.
     */
    private boolean isAppReallyInBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;

        String pkg = getPackageName();
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(pkg)) {
                if (p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts the widget, ongoing while the game screen shows and dismissible otherwise;
     * synchronized with the clear so a post and a clear never overlap.
     */
    private synchronized void showNotification(boolean bIsBackgroundEvent) {
        boolean isAppVisible = UnityActivityWatcher.isUnityVisible();
        Notification n = buildMainNotification(!isAppVisible, progressValue, bIsBackgroundEvent);
        
        // Очищаем данные из intent при любом переходе между состояниями
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Log.i("[LiveActivityService]", "=>>> showNotification; launchIntent = " + launchIntent);
        if (launchIntent != null) {
            Log.i("[LiveActivityService]", "=>>> showNotification; Clear notif_action_data");
            launchIntent.putExtra("notif_action_data", "");
        }
        
        // isVisible tells whether a foreground notification is already posted; only the first post
        // needs startForeground, later ones replace it through notify on the same id.
        if (!isVisible) {
            startForeground(NOTIF_ID, n);
            isVisible = true;
        } else {
            nm.notify(NOTIF_ID, n);
        }
    }

    /**
     * Synchronized with the widget posts of the background check and the countdown, so a step
     * running on their threads either finishes before the clear or sees it and stops.
     */
    private synchronized void clearNotification() {
        // Any failure below is swallowed, which leaves isVisible as it was.
        try {
            // Останавливаем фоновые операции
            stopBackgroundCheck();
            allowBackgroundReaction = false;
            // Drop the pending countdown step; nulling progressRunnable also stops a step waiting
            // for the lock, through its identity check.
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }

            Notification n = new NotificationCompat.Builder(this, CHANNEL_ID_SILENT)
                    .setSmallIcon(R.drawable.ic_app_small)
                    .setContentTitle(" ")
                    .setContentText(" ")
                    .build();

            // Entering foreground with a blank placeholder first means the stop and cancel that
            // follow act on a posted foreground notification whether or not one existed;
            // stopForeground(true) removes it.
            startForeground(NOTIF_ID, n);
            stopForeground(true);
            nm.cancel(NOTIF_ID);
            // Cleared so the next post goes through startForeground again.
            isVisible = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Relaunches the app with notif_action_data set to the icon type and whole seconds since the
     * last update: icon 3 updated 125.9 s ago gives "3|125", and a clock set back before the
     * update gives 0 seconds.
     */
    private void onButtonClicked(Intent intent) {
        int iconType = (intent != null) 
            ? intent.getIntExtra("extra_icon_type", lastIconType) 
            : lastIconType;
        
        int timeSinceUpdate = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
        if (timeSinceUpdate < 0) timeSinceUpdate = 0;
        
        String unityArg = iconType + "|" + timeSinceUpdate;
        
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Without a launch intent there is nothing to start, so the click is ignored.
            if (launchIntent == null) return;

            // These flags reuse a running instance of the activity at the top of its task instead
            // of stacking a new one.
            launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            launchIntent.putExtra("notif_action_data", unityArg);

        // From API 31 the launch is posted 100 ms later on the main thread; in both branches a
        // close-system-dialogs broadcast follows it to collapse open system dialogs such as the
        // notification shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        try {
                            safedk_LiveActivityService_startActivity_95984300b6dd69e5dc69fd23609eb57d(this, launchIntent);
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        } catch (Exception ignored) { ignored.printStackTrace(); }
                    }, 100);
        } else {
            safedk_LiveActivityService_startActivity_95984300b6dd69e5dc69fd23609eb57d(this, launchIntent);
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Shorter overloads default to the cached progress and the quiet, non-background form.
     */
    private Notification buildMainNotification(boolean dismissible) {
        return buildMainNotification(dismissible, progressValue, false);
    }

    private Notification buildMainNotification(boolean dismissible, float progress) {
        return buildMainNotification(dismissible, progress, false);
    }
    
    /**
     * The background form uses the visible channel, public lockscreen visibility and high
     * priority; the quiet form uses the silent channel, secret visibility, low priority and
     * setSilent, and dismissible decides the ongoing and no-clear flags.
     */
    private Notification buildMainNotification(boolean dismissible, float progress, boolean bIsBackgroundEvent) {
        String channelId = bIsBackgroundEvent ? CHANNEL_ID_VISIBLE
                : CHANNEL_ID_SILENT;
        
        // The views are rebuilt for every post so each one carries the current cached text, icon
        // and progress.
        RemoteViews views = new RemoteViews(getPackageName(), getLayoutRes());
        fillNotificationViews(views, progress);

        Intent launch = createLaunchIntent();
        // Request codes 2 and 3 keep the content and delete pending intents distinct;
        // FLAG_UPDATE_CURRENT refreshes the content extras, including the elapsed seconds, on each
        // rebuild.
        PendingIntent contentPi = PendingIntent.getActivity(
                this, 2, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Кнопку по-прежнему вешаем на свой view (если есть кнопки)
        views.setOnClickPendingIntent(R.id.btn_action, contentPi);

        // Swipe-to-dismiss (cancel) — обычный Intent к сервису
        Intent deleteIntent = new Intent(this, LiveActivityService.class);
        // Swiping the widget away sends ACTION_CLEAR back to this service.
        deleteIntent.setAction(ACTION_CLEAR);
        PendingIntent deletePi = PendingIntent.getService(
                this, 3, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setVisibility(bIsBackgroundEvent ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(bIsBackgroundEvent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_app_small)
                .setCustomContentView(views)
                .setDeleteIntent(deletePi)
                .setContentIntent(contentPi)
                .setOngoing(!dismissible)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setDefaults(0)
                .setSilent(!bIsBackgroundEvent);

        // Decorated style on API 35 and later and, from API 31, on the one manufacturer checked
        // here; a plain custom view everywhere else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            } else {
                builder.setStyle(null);
            }
        } else {
            builder.setStyle(null);
        }
        // FOREGROUND_SERVICE_IMMEDIATE on API 34 and later shows the notification at once instead
        // of with the deferral used on API 31 to 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED);
        }

        Notification n = builder.build();

        // The flags are set on the built object too, so a non-dismissible widget cannot be
        // cleared.
        if (!dismissible) {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
        }

        return n;
    }

    /**
     * Uses the package launch intent, or an explicit intent to the Unity player activity when the
     * package has none, and attaches the cached icon type and the "type|seconds" argument.
     */
    private Intent createLaunchIntent() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent();
            launchIntent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        }

        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        launchIntent.putExtra("notif_action_data", generateUnityArg(lastIconType));
        launchIntent.putExtra("extra_icon_type", lastIconType);
        return launchIntent;
    }
    
    /**
     * Elapsed time is truncated to whole seconds and clamped at 0; icon 2 with 75.4 s elapsed
     * gives "2|75".
     */
    private String generateUnityArg(int iconType) {
        int timeSinceUpdate = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
        if (timeSinceUpdate < 0) timeSinceUpdate = 0;

        return iconType + "|" + timeSinceUpdate;
    }

    /**
     * A progress of p becomes a bar value of (0.1 + 0.9p) × 100 out of 100, so 0 shows 10, 0.5
     * shows 55 and 1 shows 100; the bar is set only on the layout that has one.
     */
    private void fillNotificationViews(RemoteViews views, float progress) {
        views.setTextViewText(R.id.text_title, lastText != null ? lastText : " ");
        views.setTextViewText(R.id.btn_action, lastButtonText != null ? lastButtonText : " ");
        views.setImageViewResource(R.id.icon_left, R.drawable.cats_icon);
        views.setImageViewResource(R.id.icon_right, getIconRes(lastIconType));
        if (layoutHasProgressBar(views.getLayoutId()))
            views.setProgressBar(R.id.progress_bar, 100, (int)((0.1f + progress * 0.9f) * 100.0f), false);
    }
    
    private boolean layoutHasProgressBar(int layoutId) {
        return layoutId == R.layout.notif_widget_old;
    }

    /**
     * API 35 and later use the fixed layout, API 33 to 34 the dynamic one, API 31 to 32 fixed for
     * the checked manufacturer and dynamic otherwise, and older releases the layout with a
     * progress bar.
     */
    private int getLayoutRes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return R.layout.notif_widget_fixed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return R.layout.notif_widget_dynamic;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                    ? R.layout.notif_widget_fixed
                    : R.layout.notif_widget_dynamic;

        return R.layout.notif_widget_old;
    }
    
    /**
     * Starts a countdown that lowers the bar once per second; it runs only when progressTime is
     * positive and the layout has a bar, which getLayoutRes picks only below API 31.
     */
    private void startProgressUpdater() {
        if (progressTime <= 0) {
            return;
        }
        
        // Replacing progressRunnable below also makes a previous step that is still queued stop at
        // its identity check.
        if (progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        
        int layoutRes = getLayoutRes();
        boolean hasProgressBar = layoutHasProgressBar(layoutRes);
        
        if (!hasProgressBar) {
            return;
        }
        
        // Start values are captured once so every step computes from the same origin rather than
        // from the previous step.
        final long startTime = System.currentTimeMillis();
        final float initialProgress = progressValue;
        final float totalTime = progressTime;
        
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (LiveActivityService.this) {
                    // A step that was cleared or replaced while it waited posts nothing more.
                    if (progressRunnable != this) return;

                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = powerManager.isInteractive();
                
                    // With the screen off the countdown ends instead of waiting; only another call
                    // to startProgressUpdater starts it again.
                    if (!isScreenOn) {
                        progressRunnable = null;
                        return;
                    }
                
                    float elapsed = (System.currentTimeMillis() - startTime) / 1000f;
                    // Progress falls linearly to 0 over totalTime seconds: from 0.8 over 60 s it
                    // is 0.4 after 30 s and clamps to 0 from 60 s on.
                    float currentProgress = Math.max(0f, initialProgress * (1f - elapsed / totalTime));
                
                    // Channel and dismissibility are worked out again on each step, since the app
                    // may have come back to the foreground.
                    boolean bIsBackgroundEvent = isAppReallyInBackground();
                    boolean dismissible = !UnityActivityWatcher.isUnityVisible();
                    Notification updatedNotification = buildMainNotification(
                            dismissible,
                            currentProgress,
                            bIsBackgroundEvent);

                    nm.notify(NOTIF_ID, updatedNotification);

                    // Stop once progress reaches 0 or the time is up; at 0 the cached progress is
                    // reset as well, so later rebuilds show the empty bar.
                    if (currentProgress <= 0f || elapsed >= totalTime) {
                        progressRunnable = null;
                        if (currentProgress <= 0f) {
                            progressValue = 0f;
                            updatedNotification = buildMainNotification(
                                    dismissible,
                                    0f,
                                    bIsBackgroundEvent);
                            nm.notify(NOTIF_ID, updatedNotification);
                        }
                        return;
                    }
                
                    // Next step in one second.
                    progressHandler.postDelayed(this, 1000);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Logs the call, then starts the activity from the service context; a null intent does
     * nothing.
     */
    public static void safedk_LiveActivityService_startActivity_95984300b6dd69e5dc69fd23609eb57d(LiveActivityService context,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/valrinix/unity/core/LiveActivityService;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed the widget is detached from the foreground service but
        // left showing as a dismissible notification, and a separate keeper service is started in
        // the foreground.
        try {
            // Снимаем foreground, оставляя уведомление на экране
            Notification n = buildMainNotification(true);
            stopForeground(false);
            nm.notify(NOTIF_ID, n);
            // Cleared so a later post goes through startForeground again.
            isVisible = false;

            // Запускаем ServiceKeeper как foreground-сервис
            Intent keeperIntent = new Intent(getApplicationContext(), ServiceKeeper.class);
            ContextCompat.startForegroundService(getApplicationContext(), keeperIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Icon types 1 to 4 pick their drawable; any other value falls back to the type 1 icon.
     */
    private int getIconRes(int type) {
        switch (type) {
            case 1: return R.drawable.icon_food;
            case 2: return R.drawable.icon_game;
            case 3: return R.drawable.icon_sleep;
            case 4: return R.drawable.icon_toilet;
            default: return R.drawable.icon_food;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the poll and the countdown before quitting their threads, removes the widget and
        // unregisters the watcher; each part has its own catch so a failure in the first does not
        // skip the unregister.
        Log.i("[LiveActivityService]", "=>>> Service onDestroy called");
        stopBackgroundCheck();
        allowBackgroundReaction = false;
        try {
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressRunnable = null;
            }
            if (bgThread != null) {
                // quitSafely lets messages already due run and drops delayed ones.
                bgThread.quitSafely();
                bgThread = null;
            }
            if (progressThread != null) {
                progressThread.quitSafely();
                progressThread = null;
            }
            stopForeground(true);
            if (nm != null) {
                nm.cancel(NOTIF_ID);
            }
            isVisible = false;
        } catch (Exception ignored) {
        }
        try {
            if (watcher != null) {
                getApplication().unregisterActivityLifecycleCallbacks(watcher);
            }
        } catch (Exception ignored) {
        }
        isVisible = false;
        super.onDestroy();
    }

    /**
     * Returns null because the service works only through start intents and cannot be bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
