/*
 * Robolectric tests cover the overlay-permission handshake of OverlayPermissionHelper, the
 * charging screen that ChargingForegroundService adds through WindowManager, the settings
 * ConfigHelper reads from Config.txt and the rows written to Analytics.txt on start and close. A
 * charger is plugged and unplugged through broadcasts, the overlay is taken as the last view
 * ShadowWindowManagerImpl holds, and it is touched with synthetic down and up events. Permission
 * is granted before each test, and after each test a service still set as
 * ChargingForegroundService.Instance is destroyed so it does not carry into the next test.
 */
package com.valrinix.unity.mycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargingScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each boolean the helper's callback receives, in order.
     */
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Set by whichever start helper ran, and used by stop() to destroy the service.
     */
    private ServiceController<ChargingForegroundService> controller;

    @Before
    public void grant() {
        // Tests that need a refusal switch the permission off themselves after this.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stop() {
        // A service that already stopped itself and cleared Instance is not destroyed again.
        if (ChargingForegroundService.Instance != null) controller.destroy();
    }

    /**
     * Writes Config.txt into the app's external files dir, where ConfigHelper finds it in these
     * tests.
     */
    private void writeConfig(String json) throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), "Config.txt").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns each line of Analytics.txt, or an empty list when nothing has been logged yet.
     */
    private List<String> analyticsRows() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "Analytics.txt");
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    /**
     * Parses the last row, asserts it is a charging_finished event and returns its
     * Parameters.action value, such as tap or swipe.
     */
    private String lastFinishedAction() throws Exception {
        List<String> rows = analyticsRows();
        JSONObject row = new JSONObject(rows.get(rows.size() - 1));
        assertEquals("charging_finished", row.getString("Name"));
        return row.getJSONObject("Parameters").getString("action");
    }

    /** Starts the service the way Android would for the intent the helper asked for. */
    private ChargingForegroundService startRequested() {
        // Fails unless the helper's request was to start ChargingForegroundService; the looper is
        // then idled so posted callbacks, such as the answer to the helper, run.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ChargingForegroundService.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildService(ChargingForegroundService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the service directly, without going through the helper.
     */
    private ChargingForegroundService startService() {
        controller = Robolectric.buildService(ChargingForegroundService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Idling after the send lets registered receivers run before the test continues.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plugs a charger in and returns the overlay that the power-connected broadcast adds.
     */
    private ViewGroup plugIn() {
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        return (ViewGroup) overlay();
    }

    /**
     * Returns the last added window view, or null once none is left.
     */
    private View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /**
     * Sends a down at fromX and an up 50 ms later at toX, both at y 100; equal x acts as a tap and
     * 100 to 600 as a swipe in the tests below.
     */
    private static void touch(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void grantedStartReportsStartedToCallback() {
        // With permission granted, the helper requests the start and the callback answers true
        // once the service runs, which stays in the foreground.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        OverlayPermissionHelper.tryStartChargingForegroundService(unity.get(), answers::add);

        ChargingForegroundService service = startRequested();
        assertEquals(List.of(true), answers);
        assertEquals(service, ChargingForegroundService.Instance);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deniedStartOpensSettingsAndAnswersOnReturn() {
        // Without permission the helper opens the overlay settings page for this package; resuming
        // with permission still off answers false.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        OverlayPermissionHelper.tryStartChargingForegroundService(unity.get(), answers::add);

        Intent settings = shadowOf(unity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        unity.pause().resume();
        assertEquals(List.of(false), answers);

        // A second try, with permission granted before the resume, leads to the service start and
        // appends true.
        OverlayPermissionHelper.tryStartChargingForegroundService(unity.get(), answers::add);
        ShadowSettings.setCanDrawOverlays(true);
        unity.pause().resume();
        startRequested();
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void serviceWithoutPermissionReportsFailureAndStops() {
        // The service is started directly while permission is off; it answers false to the
        // helper's pending callback and stops itself.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        OverlayPermissionHelper.tryStartChargingForegroundService(unity.get(), answers::add);
        ChargingForegroundService service = startService();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(false), answers);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void chargerInShowsBatteryLevelAndRecordsStart() throws Exception {
        // A sticky battery broadcast of level 40 on scale 50 gives 40 / 50 = 80%, the text of the
        // overlay's first child.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // With the keyguard locked, plugging in also launches LockScreenActivity and holds a wake
        // lock.
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        startService();

        ViewGroup screen = plugIn();
        assertEquals("80%", ((TextView) screen.getChildAt(0)).getText().toString());
        // With no Config.txt the overlay has no close button, only the text view.
        assertEquals(1, screen.getChildCount());
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), lockScreen.getComponent().getClassName());
        LockScreenActivity shown = Robolectric.buildActivity(LockScreenActivity.class, lockScreen).setup().get();
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        // Plugging in writes one charging_started row with no parameters.
        assertEquals(List.of("{\"Name\":\"charging_started\"}"), analyticsRows());

        // A tap on the overlay also finishes the lock screen activity.
        touch(screen, 100, 100);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void eachWayOfClosingRecordsItsAction() throws Exception {
        // The config turns on the close button and turns off reopening the app, with a wake lock
        // hold of 0 s.
        writeConfig("{\"OpenAppAfterChargingClose\":false,\"WakeLockHoldSeconds\":0,\"ShowCloseButton\":true}");
        startService();

        // Each plug-in writes charging_started, and each close a charging_finished row whose
        // action names how it closed.
        touch(plugIn(), 100, 100);
        assertEquals("tap", lastFinishedAction());
        // The tap also removed the overlay window.
        assertNull(overlay());

        // Moving from x 100 to 600 between down and up counts as a swipe.
        touch(plugIn(), 100, 600);
        assertEquals("swipe", lastFinishedAction());

        ((Button) plugIn().getChildAt(1)).performClick();
        // The button is the second child because ShowCloseButton is true; clicking it records
        // closeButton.
        assertEquals("closeButton", lastFinishedAction());

        plugIn();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("disconnect", lastFinishedAction());

        plugIn();
        // A close-system-dialogs broadcast with reason homekey counts as homeButton.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals("homeButton", lastFinishedAction());

        plugIn();
        // The recentapps reason is recorded as homeButton as well.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals("homeButton", lastFinishedAction());

        plugIn();
        // Destroying the service while the screen is up records destroy, removes the overlay,
        // releases the wake lock and clears Instance.
        controller.destroy();
        assertEquals("destroy", lastFinishedAction());
        assertNull(overlay());
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(ChargingForegroundService.Instance);
        // Seven plug-ins give 7 charging_started plus 7 charging_finished rows, 14 in all.
        assertEquals(14, analyticsRows().size());
    }

    @Test
    public void appOpensAfterUserCloseOnlyWhenConfigured() throws Exception {
        // With no config, closing by tap starts no activity.
        startService();
        touch(plugIn(), 100, 100);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With OpenAppAfterChargingClose true, a tap reopens UnityPlayerActivity.
        writeConfig("{\"OpenAppAfterChargingClose\":true,\"WakeLockHoldSeconds\":30,\"ShowCloseButton\":false}");
        touch(plugIn(), 100, 100);
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Unplugging is not a user close, so no activity is started.
        plugIn();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void configIsReadWhenPresentAndDefaultsOtherwise() throws Exception {
        ConfigHelper helper = new ConfigHelper(app);
        // GetConfigData returns null when Config.txt is absent.
        assertNull(helper.GetConfigData());

        writeConfig("{\"OpenAppAfterChargingClose\":true,\"WakeLockHoldSeconds\":15,\"ShowCloseButton\":true}");
        ConfigHelper.ConfigData data = helper.GetConfigData();
        assertTrue(data.OpenAppAfterChargingClose);
        assertEquals(15, data.WakeLockHoldSeconds);
        assertTrue(data.ShowCloseButton);

        // A wrong type for WakeLockHoldSeconds, or text that is not JSON, also yields null rather
        // than a partial result.
        writeConfig("{\"OpenAppAfterChargingClose\":true,\"WakeLockHoldSeconds\":\"soon\",\"ShowCloseButton\":true}");
        assertNull(helper.GetConfigData());

        writeConfig("not json");
        assertNull(helper.GetConfigData());
    }

    @Test
    public void taskRemovedRevivesServiceThroughWorkManager() throws Exception {
        // Android creates the manifest's providers at process start; androidx.startup's starts WorkManager.
        app.getContentResolver().acquireContentProviderClient("com.valrinix.unity.mycat.androidx-startup").close();
        ChargingForegroundService service = startService();
        // The service start must come back through WorkManager; the loop sleeps 100 ms and idles
        // the looper up to 50 times until that start is recorded.
        service.onTaskRemoved(null);

        Intent revived = null;
        for (int i = 0; i < 50 && revived == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            revived = shadowOf(app).getNextStartedService();
        }
        assertEquals(ChargingForegroundService.class.getName(), revived.getComponent().getClassName());
        // Clears WorkManager's static default instance so the next test does not reuse one bound
        // to this test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }
}
