package cat.game.liftapp.icons.menu;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.WindowInsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's screen: a phone with a visible 80 px status bar and a visible 48 px navigation bar.
 * At SDK 35 Robolectric reports no bars through getCurrentWindowMetrics() and offers no setter.
 */
@Implements(className = "android.window.WindowMetricsController", isInAndroidSdk = false, minSdk = 34)
public class ShadowWindowMetricsController {
    static boolean keyboardShown;

    @Implementation
    protected static WindowInsets getWindowInsetsFromServerForDisplay(int displayId, IBinder token, Rect bounds,
                                                                      boolean isScreenRound, int windowingMode) {
        WindowInsets.Builder builder = new WindowInsets.Builder();
        bar(builder, WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0), true);
        bar(builder, WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48), true);
        bar(builder, WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboardShown ? 600 : 0), keyboardShown);
        return builder.build();
    }

    private static void bar(WindowInsets.Builder builder, int type, Insets insets, boolean visible) {
        builder.setInsets(type, insets).setVisible(type, visible);
        if (type != WindowInsets.Type.ime()) builder.setInsetsIgnoringVisibility(type, insets);
    }
}
