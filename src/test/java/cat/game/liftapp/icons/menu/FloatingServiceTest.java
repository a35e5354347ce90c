/*
 * Robolectric tests of FloatingService on a 1080 by 2400 screen, with the process reported as
 * cached, meaning in the background. Bar and keyboard state comes from
 * ShadowWindowMetricsController's static flags. The tests find the service's windows through the
 * shadow window manager and drive the cat button with synthetic touches. They check its position,
 * side, animation, menu windows and trash zone. Positions persist in IconsMenu_PlayerData.txt
 * under the external files dir, which some tests write first and others read back after a drag or
 * a restart.
 */
package cat.game.liftapp.icons.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.esotericsoftware.spine.android.SpineController;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp", shadows = ShadowWindowMetricsController.class)
public class FloatingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatingService> controller;

    @Before
    public void background() {
        // Each test starts with overlay permission, both bars shown, no keyboard, and the process
        // reported as cached.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowMetricsController.keyboardShown = false;
        ShadowWindowMetricsController.statusBarShown = true;
        ShadowWindowMetricsController.navigationBarShown = true;
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    @After
    public void stop() {
        // Destroys the last started service so its windows and looper work do not carry into the
        // next test.
        if (controller != null) controller.destroy();
    }

    static void setImportance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = importance;
        // getRunningAppProcesses then reports only this app's process, at the given importance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // All views added through the window manager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private FloatingService start() {
        controller = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        // Runs the work the service posted while starting, so its windows exist before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private RelativeLayout button() {
        // The button is taken to be the first RelativeLayout window whose layout width is 200 px.
        return (RelativeLayout) windows().stream().filter(v -> v.getClass() == RelativeLayout.class
                && ((WindowManager.LayoutParams) v.getLayoutParams()).width == 200).findFirst().get();
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static String animation(RelativeLayout button) {
        // Reads the private Spine controller of the button's second child by reflection, then
        // returns the current entry on track 0.
        SpineController controller = ReflectionHelpers.getField(button.getChildAt(1), "controller");
        return controller.getAnimationState().getCurrent(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private JSONObject playerData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "IconsMenu_PlayerData.txt").toPath()), StandardCharsets.UTF_8));
    }

    private void savePlayerData(String json) throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), "IconsMenu_PlayerData.txt").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    private void rotateToLandscape() {
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp-land");
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    }

    @Test
    public void createShowsNotificationAndCatButtonOnlyInBackground() {
        FloatingService service = start();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(9321, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.iconsmenu_notif_title), n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("mycat://charging_notification"), open.getData());

        RelativeLayout button = button();
        assertEquals(View.VISIBLE, button.getVisibility());
        // The default place is the right edge, x 880 = 1080 - 200, at y 200.
        assertEquals(880, params(button).x);
        assertEquals(200, params(button).y);
        assertEquals("idle", animation(button));
        StrokeTextView title = (StrokeTextView) button.getChildAt(3);
        assertEquals(app.getString(R.string.iconsmenu_button_title).toUpperCase(), title.getText().toString());
        // The fifth window is the one the menu makes visible on a tap and hides again on close.
        assertEquals(View.GONE, windows().get(4).getVisibility());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Each change gets 500 ms of looper time before the button's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, button.getVisibility());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        ShadowWindowMetricsController.keyboardShown = true;
        // A shown keyboard hides the button even while the app is in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, button.getVisibility());

        ShadowWindowMetricsController.keyboardShown = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void hiddenNavigationOrStatusBarHidesCatButton() {
        start();
        RelativeLayout button = button();
        ShadowWindowMetricsController.navigationBarShown = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, button.getVisibility());

        ShadowWindowMetricsController.navigationBarShown = true;
        ShadowWindowMetricsController.statusBarShown = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void withoutOverlayPermissionServiceStopsItself() {
        ShadowSettings.setCanDrawOverlays(false);
        FloatingService service = start();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void tapOpensMenuAndEachSlotOpensItsLink() {
        start();
        RelativeLayout button = button();
        String[] links = {"food", "toilet", "play", "bed"};
        for (int slot = 0; slot < 4; slot++) {
            int before = windows().size();
            touch(button, MotionEvent.ACTION_DOWN, 980, 300);
            // A move of 2 px across and 3 px down between press and release still counts as a tap.
            touch(button, MotionEvent.ACTION_UP, 982, 303);
            // Each open adds five windows: the first at index before, then the four slots at
            // before+1 to before+4.
            assertEquals(before + 5, windows().size());
            assertEquals(View.VISIBLE, windows().get(4).getVisibility());
            assertEquals("open", animation(button));

            ((RelativeLayout) windows().get(before + 1 + slot)).getChildAt(1).performClick();
            Intent link = shadowOf(app).getNextStartedActivity();
            assertEquals("mycat://icons_menu_" + links[slot], link.getDataString());
            assertEquals(ProxyDeeplinkActivity.class.getName(),
                    app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            // After a slot opens its link, the button is invisible and back to idle. The test
            // makes it visible again itself for the next round.
            assertEquals(View.INVISIBLE, button.getVisibility());
            assertEquals("idle", animation(button));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            button.setVisibility(View.VISIBLE);
        }
    }

    @Test
    public void tapElsewhereClosesMenu() {
        start();
        button().performClick();
        // The first of the five added windows catches touches outside the menu.
        View interceptor = windows().get(windows().size() - 5);
        touch(interceptor, MotionEvent.ACTION_DOWN, 10, 10);

        assertEquals(View.GONE, windows().get(4).getVisibility());
        assertEquals("idle", animation(button()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms after closing, the five menu windows are removed, leaving the six the service
        // started with.
        assertEquals(6, windows().size());
    }

    @Test
    public void menuOnLeftSideMirrorsCat() throws Exception {
        // A saved left-side position is used as it stands, at x 0 and y 900.
        savePlayerData("{\"ButtonPosX\":0,\"ButtonPosY\":900,\"IsOnRightSide\":false}");
        start();
        RelativeLayout button = button();
        assertEquals(0, params(button).x);
        assertEquals(900, params(button).y);

        button.performClick();
        // A negative scaleX mirrors the cat horizontally when the menu opens on the left.
        assertTrue(button.getChildAt(1).getScaleX() < 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void dragSnapsToNearerSideAndPositionComesBack() throws Exception {
        start();
        RelativeLayout button = button();
        touch(button, MotionEvent.ACTION_DOWN, 980, 300);
        touch(button, MotionEvent.ACTION_MOVE, 300, 1000);
        // The button follows the touch delta of -680 and +700, moving from (880, 200) to (200,
        // 900).
        assertEquals(200, params(button).x);
        assertEquals(900, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 300, 1000);

        // On release the button's centre, 200 + 100 = 300, lies left of 540, so it snaps to x 0
        // and saves the left side with y 900.
        assertEquals(0, params(button).x);
        assertFalse(playerData().getBoolean("IsOnRightSide"));
        assertEquals(900, playerData().getInt("ButtonPosY"));

        controller.destroy();
        // A fresh service reads the saved file and puts the button back at (0, 900).
        start();
        assertEquals(0, params(button()).x);
        assertEquals(900, params(button()).y);
    }

    @Test
    public void sideIsChosenAtScreenCentreAndDragStaysInsideInsets() throws Exception {
        start();
        RelativeLayout button = button();
        // Centre exactly on the middle of the screen (x 440 + 100 = 540) goes right.
        touch(button, MotionEvent.ACTION_DOWN, 980, 300);
        touch(button, MotionEvent.ACTION_MOVE, 540, 5000);
        // y 2152 is the lowest the bar insets allow; the drag to 5000 stops there.
        assertEquals(2152, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 540, 5000);
        assertEquals(880, params(button).x);
        assertTrue(playerData().getBoolean("IsOnRightSide"));

        touch(button, MotionEvent.ACTION_DOWN, 980, 2252);
        // The x delta of -441 from 880 gives 439, so the centre lands at 539, one pixel left of
        // the middle, and the button goes left. The drag up to -500 stops at y 80.
        touch(button, MotionEvent.ACTION_MOVE, 539, -500);
        assertEquals(80, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 539, -500);
        assertEquals(0, params(button).x);
    }

    @Test
    public void rotationPutsButtonBackOnItsSide() throws Exception {
        FloatingService service = start();
        rotateToLandscape();
        service.onConfigurationChanged(app.getResources().getConfiguration());
        // 150 ms after the configuration change, the button sits on the right side again in the
        // landscape layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        RelativeLayout button = button();
        assertEquals(2000, params(button).x);
        assertTrue(playerData().getBoolean("IsOnRightSide"));

        touch(button, MotionEvent.ACTION_DOWN, 2100, 300);
        touch(button, MotionEvent.ACTION_MOVE, 1900, 400);
        touch(button, MotionEvent.ACTION_UP, 1900, 400);
        // A short drag that stays in the right half snaps back to x 2000 and keeps the right side.
        assertEquals(2000, params(button).x);
        assertTrue(playerData().getBoolean("IsOnRightSide"));

        controller.destroy();
        start();
        assertEquals(2000, params(button()).x);
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-land")
    public void landscapeTabletAtNaturalRotationPlacesButtonInLandscape() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // A display that is landscape at rotation 0 still gets the landscape right-side position.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        start();
        assertEquals(2000, params(button()).x);
    }

    @Test
    public void playerDataAbsentOrMalformedFallsBackToDefaults() throws Exception {
        SaveLoadHelper helper = new SaveLoadHelper(app);
        SaveLoadHelper.PlayerData data = helper.GetPlayerData();
        // Without a file, the defaults are the right side at y 200.
        assertEquals(200, data.ButtonPosY);
        assertTrue(data.IsOnRightSide);

        savePlayerData("{\"IsOnRightSide\":false,\"ButtonPosY\":700}");
        // This record is read with IsOnRightSide false, while ButtonPosY reads back as the default
        // 200 rather than 700.
        data = helper.GetPlayerData();
        assertFalse(data.IsOnRightSide);
        assertEquals(200, data.ButtonPosY);

        savePlayerData("garbage");
        // Text that does not parse gives the defaults.
        data = helper.GetPlayerData();
        assertTrue(data.IsOnRightSide);
        assertEquals(200, data.ButtonPosY);

        data.ButtonPosY = 1234;
        // SavePlayerData takes no argument, so the change made to the object GetPlayerData
        // returned is what gets written and read back.
        helper.SavePlayerData();
        assertEquals(1234, helper.GetPlayerData().ButtonPosY);
    }

    @Test
    public void longPressShowsTrashAndDropOnItStopsOverlay() {
        FloatingService service = start();
        RelativeLayout button = button();
        // The trash zone is the second window the service added.
        View trash = windows().get(1);

        touch(button, MotionEvent.ACTION_DOWN, 980, 300);
        // Holding the press for 400 ms counts as a long press and shows the trash zone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, trash.getVisibility());
        // The zone is the bottom third: 1600 of 2400 is its edge and not inside.
        touch(button, MotionEvent.ACTION_MOVE, 980, 1600);
        touch(button, MotionEvent.ACTION_UP, 980, 1600);
        assertEquals(View.GONE, trash.getVisibility());
        assertFalse(shadowOf(service).isStoppedBySelf());

        touch(button, MotionEvent.ACTION_DOWN, 980, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(button, MotionEvent.ACTION_MOVE, 980, 1601);
        touch(button, MotionEvent.ACTION_UP, 980, 1601);
        // Dropping at y 1601, inside the zone, hides the button and stops the service.
        assertEquals(View.GONE, button.getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
