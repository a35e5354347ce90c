/*
 * Robolectric tests drive LiveActivityService through start intents and inspect what it posts to
 * NotificationManager: the foreground id and channel, the RemoteViews layout and its inflated
 * views, the pending intents and whether the service stopped itself. Process importance is faked
 * through ActivityManager's process list, and the SDK level through Build.VERSION.SDK_INT, to
 * steer which channel and layout the service picks. Some checks advance the main looper and also
 * sleep in real time, because the countdown reads the wall clock and the channel switch is not
 * finished by the looper alone.
 */
package com.valrinix.unity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a start intent with fixed widget extras: title, button label, icon type, progress 0.5
     * and progress time 40. Tests vary the action and icon type, or add a later putExtra that
     * replaces one of these values.
     */
    private static Intent widget(String action, int iconType) {
        return new Intent(action)
                .putExtra("extra_text", "Feed the cat")
                .putExtra("extra_button_text", "Feed")
                .putExtra("extra_icon_type", iconType)
                .putExtra("extra_progress_value", 0.5f)
                .putExtra("extra_progress_time", 40f);
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1.
     */
    private static ServiceController<LiveActivityService> start(Intent intent) {
        return Robolectric.buildService(LiveActivityService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Inflates the first active notification's RemoteViews into a throwaway FrameLayout so text,
     * icons and progress can be read by id; with no notification posted, index 0 fails.
     */
    private View widgetView() {
        Notification n = nm.getActiveNotifications()[0].getNotification();
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Replaces the running process list with one entry for this package, so any importance check
     * on it sees the given value.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void initGoesForegroundWithPlaceholderOnSilentChannel() {
        // ACTION_INIT must call startForeground with id 9001 on the silent channel.
        LiveActivityService service = start(widget(LiveActivityService.ACTION_INIT, 1)).get();

        assertEquals(9001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("widget_channel_silent", shadowOf(service).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void updateShowsWidgetThenRepostsOnVisibleChannelInBackground() throws Exception {
        // While the app counts as foreground, the update stays on the silent channel with the
        // fixed layout; icon type 3 selects icon_sleep on the right, beside cats_icon on the left.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ServiceController<LiveActivityService> controller = start(widget(LiveActivityService.ACTION_UPDATE, 3));

        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("widget_channel_silent", n.getChannelId());
        assertEquals(R.layout.notif_widget_fixed, n.contentView.getLayoutId());
        View view = widgetView();
        assertEquals("Feed the cat", ((TextView) view.findViewById(R.id.text_title)).getText().toString());
        assertEquals("Feed", ((TextView) view.findViewById(R.id.btn_action)).getText().toString());
        assertEquals(R.drawable.cats_icon, shadowOf(((ImageView) view.findViewById(R.id.icon_left)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_sleep, shadowOf(((ImageView) view.findViewById(R.id.icon_right)).getDrawable()).getCreatedFromResId());

        // Once the process is cached, the looper runs 500 ms and the channel is then polled up to
        // 50 times at 100 ms, about 5 s of real time, until the widget is re-posted on the visible
        // channel.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 50 && !"widget_channel_visible".equals(nm.getActiveNotifications()[0].getNotification().getChannelId()); i++) {
            Thread.sleep(100);
        }
        assertEquals("widget_channel_visible", nm.getActiveNotifications()[0].getNotification().getChannelId());
        controller.destroy();
    }

    /**
     * Re-inflates the posted notification on each call, so it reflects the latest re-post of the
     * bar.
     */
    private int progress() {
        return ((ProgressBar) widgetView().findViewById(R.id.progress_bar)).getProgress();
    }

    @Test
    public void oldLayoutCountsProgressDownInBackground() throws Exception {
        // SDK_INT is forced to 30 to reach the old layout and restored in finally, since the
        // static field would otherwise keep the fake value.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            // The second extra_progress_time replaces 40 with 1, so the bar can reach its end
            // inside the loop's budget.
            ServiceController<LiveActivityService> controller = start(widget(LiveActivityService.ACTION_UPDATE, 1)
                    .putExtra("extra_progress_time", 1f));
            assertEquals(R.layout.notif_widget_old, nm.getActiveNotifications()[0].getNotification().contentView.getLayoutId());
            // The countdown measures the wall clock and re-posts itself every 1000 ms of looper time.
            for (int i = 0; i < 30 && progress() > 10; i++) {
                // Each pass advances looper time 1 s for the re-post and sleeps 200 ms so the wall
                // clock moves too; at most 30 passes, stopping once progress is 10 or less.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(200);
            }
            // The countdown must stop at 10 rather than continue lower.
            assertEquals(10, progress());
            controller.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void clearAndSwipeStopServiceOnlyWhileUnityIsHidden() {
        ServiceController<LiveActivityService> controller = start(widget(LiveActivityService.ACTION_UPDATE, 1));
        LiveActivityService service = controller.get();
        Notification n = nm.getActiveNotifications()[0].getNotification();
        // The delete intent, sent when the user swipes the notification away, must carry
        // ACTION_CLEAR.
        Intent swipe = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(LiveActivityService.ACTION_CLEAR, swipe.getAction());

        // While UnityPlayerActivity is set up and resumed, clearing removes the widget but the
        // service keeps running.
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        service.onStartCommand(swipe, 0, 2);
        assertEquals(0, nm.getActiveNotifications().length);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // After the activity is paused and stopped, a fresh update re-posts the widget and the
        // same clear makes the service stop itself.
        unity.pause().stop();
        service.onStartCommand(widget(LiveActivityService.ACTION_UPDATE, 1), 0, 3);
        service.onStartCommand(new Intent(LiveActivityService.ACTION_CLEAR), 0, 4);
        assertEquals(0, nm.getActiveNotifications().length);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void buttonClickOpensAppWithIconTypeAndSecondsSinceLastData() {
        // A last_update_time 125000 ms ago gives 125 s, so the launch extra joins icon type and
        // seconds with a bar: 3|125.
        app.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_update_time", System.currentTimeMillis() - 125_000).commit();
        start(widget(LiveActivityService.ACTION_BUTTON_CLICKED, 3));
        // Advances the looper 100 ms so a posted launch runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("3|125", launched.getStringExtra("notif_action_data"));
    }

    @Test
    public void secondsSinceLastDataNeverBelowZero() {
        // A timestamp 60 s ahead would give -60 s; it is clamped to 0, giving 2|0.
        app.getSharedPreferences("progress_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_update_time", System.currentTimeMillis() + 60_000).commit();
        start(widget(LiveActivityService.ACTION_BUTTON_CLICKED, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("2|0", shadowOf(app).getNextStartedActivity().getStringExtra("notif_action_data"));
    }

    @Test
    public void widgetContentIntentOpensAppWithActionData() {
        start(widget(LiveActivityService.ACTION_UPDATE, 4));
        Notification n = nm.getActiveNotifications()[0].getNotification();

        // The content intent is an activity PendingIntent for UnityPlayerActivity with icon type 4
        // and 0 seconds, since this test stores no last_update_time.
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(UnityPlayerActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("4|0", content.getStringExtra("notif_action_data"));
    }

    @Test
    public void taskRemovedKeepsWidgetAndStartsServiceKeeper() {
        LiveActivityService service = start(widget(LiveActivityService.ACTION_UPDATE, 1)).get();
        // The widget must stay posted and a ServiceKeeper start be recorded; the test then runs
        // that keeper by hand and expects foreground id 9101.
        service.onTaskRemoved(null);

        assertEquals(1, nm.getActiveNotifications().length);
        Intent keeperIntent = shadowOf(app).getNextStartedService();
        assertEquals(ServiceKeeper.class.getName(), keeperIntent.getComponent().getClassName());
        ServiceKeeper keeper = Robolectric.buildService(ServiceKeeper.class, keeperIntent).create().startCommand(0, 1).get();
        assertEquals(9101, shadowOf(keeper).getLastForegroundNotificationId());
    }

    @Test
    public void unknownIconTypeShowsFood() {
        // Icon type 9 has no icon of its own and falls back to icon_food.
        start(widget(LiveActivityService.ACTION_UPDATE, 9));
        ImageView icon = widgetView().findViewById(R.id.icon_right);
        assertEquals(R.drawable.icon_food, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
