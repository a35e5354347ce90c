package cat.game.liftapp.icons.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProxyDeeplinkActivityTest {

    @Test
    public void linkReachesLaunchActivityAsViewData() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mycat://icons_menu_food"));
        ActivityController<ProxyDeeplinkActivity> proxy =
                Robolectric.buildActivity(ProxyDeeplinkActivity.class, link).create();

        // Only create() has run, so the forward must already be issued by then;
        // getNextStartedActivity returns that recorded start intent.
        Intent launched = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", launched.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(Uri.parse("mycat://icons_menu_food"), launched.getData());
        assertTrue(proxy.get().isFinishing());
    }
}
