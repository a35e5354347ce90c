/*
 * Walkthrough that plays the game's side on a Robolectric phone and prints what happens instead of
 * asserting: it starts UnityPlayerActivity, asks for the floating icons overlay and the charging
 * screen, posts the live widget, sends the app to the background, then plugs in a charger and taps
 * the charging screen. Robolectric only records service starts, so startRequestedServices turns
 * each recorded intent into a created service or a new command to one already running, kept in a
 * map by class name. Between phases it prints active notifications, visible overlay windows and
 * the analytics rows.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import cat.game.liftapp.icons.menu.AppLifecycleTracker;
import cat.game.liftapp.icons.menu.ShadowWindowMetricsController;
import com.unity3d.player.UnityPlayerActivity;
import com.valrinix.unity.core.LiveActivityService;
import com.valrinix.unity.mycat.OverlayPermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Unity's part on a Robolectric phone: opens the game, starts the overlay, the charging
 * screen and the live widget, goes to the background, plugs in a charger and taps the screen.
 * Run: mvn -B test -Dtest=UnityPartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp", shadows = ShadowWindowMetricsController.class)
public class UnityPartExample {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Service controllers created so far, keyed by fully qualified class name, so a repeated start
     * reaches the same instance as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Starts or re-commands each service that the plug-in asked Android for, as the system would. */
    private void startRequestedServices() throws Exception {
        Intent intent;
        // Pulls recorded starts until none remain, so starts issued by a service while it starts
        // are run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
            if (service == null) {
                // A first start creates the service and runs start id 1.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                running.put(cls.getName(), Robolectric.buildService(cls, intent).create().startCommand(0, 1));
            } else {
                // Each later start re-commands the existing service, with start id 2 every time.
                service.withIntent(intent).startCommand(0, 2);
            }
        }
        // Idles the main looper so work posted by the commands runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void run() throws Exception {
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Permission is granted before either helper runs, so they request their services instead
        // of opening the settings page.
        ShadowSettings.setCanDrawOverlays(true);

        // Both helpers report through callbacks that print whether their service started.
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(),
                started -> System.out.println("icons overlay callback: started=" + started), true);
        OverlayPermissionHelper.tryStartChargingForegroundService(unity.get(),
                started -> System.out.println("charging screen callback: started=" + started));
        startRequestedServices();

        // ACTION_INIT then ACTION_UPDATE reach one LiveActivityService once startRequestedServices
        // runs, the second as a re-command.
        for (String action : new String[] {LiveActivityService.ACTION_INIT, LiveActivityService.ACTION_UPDATE}) {
            unity.get().startForegroundService(new Intent(action).setClass(app, LiveActivityService.class)
                    .putExtra("extra_text", "Your cat is hungry")
                    .putExtra("extra_button_text", "Feed")
                    .putExtra("extra_icon_type", 1));
        }
        startRequestedServices();

        // The app goes to the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // Marks this package as cached so background checks see the app as gone.
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Pausing and stopping the activity, then advancing 500 ms, lets background handling run;
        // services it starts are run next.
        unity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        startRequestedServices();
        Thread.sleep(300); // the widget's background check runs on a thread of its own

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Widgets built from RemoteViews are inflated to read their title text; other
        // notifications print their EXTRA_TITLE.
        for (StatusBarNotification posted : nm.getActiveNotifications()) {
            Notification n = posted.getNotification();
            String text = n.contentView != null
                    ? "widget text \"" + ((TextView) n.contentView.apply(app, new FrameLayout(app))
                            .findViewById(com.valrinix.unity.core.R.id.text_title)).getText() + "\""
                    : "title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"";
            System.out.println("notification id=" + posted.getId() + " channel=" + n.getChannelId() + " " + text);
        }
        for (View window : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            // Only visible application-overlay windows are listed, with their layout size and
            // position.
            if (window.getVisibility() != View.VISIBLE || lp.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            System.out.println("overlay window shown: " + window.getClass().getSimpleName()
                    + " " + lp.width + "x" + lp.height + " at " + lp.x + "," + lp.y);
        }

        // Battery level 76 of 100 is made sticky before plug-in so the charging screen can read it
        // when it opens.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The charging screen is the window added last, read as a FrameLayout whose first child
        // holds the level text.
        View chargingScreen = windows().get(windows().size() - 1);
        System.out.println("charging screen shows " + ((TextView) ((FrameLayout) chargingScreen).getChildAt(0)).getText());
        // A down and up at the same point, 50 ms apart, is a tap on the charging screen.
        long t = SystemClock.uptimeMillis();
        chargingScreen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        chargingScreen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 500, 900, 0));
        // Prints every row of Analytics.txt; the file must exist by now or readAllLines throws.
        for (String row : Files.readAllLines(new File(app.getExternalFilesDir(null), "Analytics.txt").toPath())) {
            System.out.println("Analytics.txt: " + row);
        }
    }
}
