/*
 * Robolectric tests of the static entry point tryStartFloatingIconsForegroundService, called from
 * a UnityPlayerActivity driven by hand through its lifecycle. They check three things: the
 * requests to start or stop FloatingService, the settings intent opened when overlay permission is
 * missing, and the booleans passed to the callback. Start requests after going to the background
 * appear 200 ms after the stop. Stop requests appear 150 ms after the resume. Timed work runs only
 * when the main looper is advanced with idle.
 */
package cat.game.liftapp.icons.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects, in order, each boolean the tracker hands to the callback.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> unity;

    @Before
    public void openUnity() {
        // The tracker is a process-wide singleton; each test is a fresh process.
        ReflectionHelpers.setStaticField(AppLifecycleTracker.class, "sInstance", null);
        // setup runs create, start and resume, so every test begins with the player in the
        // foreground.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time and advances the clock; the tracker's
        // delayed starts and stops fire only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts FloatingService the way Android would for the intent the tracker sent. */
    private void startRequestedService() {
        // Takes the intent the tracker asked to start and checks that it targets FloatingService.
        // It then runs the service through create, start and destroy; idle(0) flushes the work
        // that service posted.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1).destroy();
        idle(0);
    }

    @Test
    public void grantedStartsOverlayAndCallbackHearsTrue() {
        ShadowSettings.setCanDrawOverlays(true);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), answers::add, true);

        startRequestedService();
        assertEquals(List.of(true), answers);
    }

    @Test
    public void deniedOpensSettingsAndAnswersFalseOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), answers::add, true);

        Intent settings = shadowOf(unity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Coming back from settings is a full pause, stop, restart and resume of the player. With
        // permission still denied, this return produces the false answer.
        unity.pause().stop().restart().resume();
        assertEquals(List.of(false), answers);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void grantedInSettingsStartsOverlayOnceAppIsInBackground() {
        ShadowSettings.setCanDrawOverlays(false);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), answers::add, true);
        unity.pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
        unity.restart().resume();
        // Back in the foreground, nothing starts even 200 ms later, although permission is now
        // granted.
        idle(200);
        assertNull(shadowOf(app).getNextStartedService());

        unity.pause().stop();
        // Only leaving for the background starts the service, and the callback then hears true.
        idle(200);
        startRequestedService();
        assertEquals(List.of(true), answers);
    }

    @Test
    public void deniedWithoutRequestOpensNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), answers::add, false);

        assertNull(shadowOf(unity.get()).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void overlayFollowsAppToBackgroundAndBack() {
        ShadowSettings.setCanDrawOverlays(true);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), null, true);
        // Drops the start caused by the call itself, so the queue shows only what backgrounding
        // does.
        shadowOf(app).clearStartedServices();

        unity.pause().stop();
        // At 199 ms after the stop nothing has started; the request appears at exactly 200 ms.
        idle(199);
        assertNull(shadowOf(app).getNextStartedService());
        idle(1);
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        unity.restart().resume();
        // After the resume, the stop request appears at 150 ms and not before.
        idle(149);
        assertNull(shadowOf(app).getNextStoppedService());
        idle(1);
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void finishedSecondActivityStillLetsOverlayStartInBackground() {
        ShadowSettings.setCanDrawOverlays(true);
        AppLifecycleTracker.tryStartFloatingIconsForegroundService(unity.get(), null, true);
        unity.pause().stop().restart().resume();

        // A second screen opens, then back finishes it.
        ActivityController<UnityPlayerActivity> second = Robolectric.buildActivity(UnityPlayerActivity.class);
        // The order follows Android's own for opening a screen and pressing back. The second
        // screen is set up while the first is paused, and the first resumes before the second
        // stops. Backgrounding afterwards must still start the service.
        unity.pause();
        second.setup();
        unity.stop();
        second.get().finish();
        second.pause();
        unity.restart().resume();
        second.stop().destroy();
        shadowOf(app).clearStartedServices();

        unity.pause().stop();
        idle(200);
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
