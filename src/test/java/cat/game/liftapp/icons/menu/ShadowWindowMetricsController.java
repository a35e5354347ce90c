package cat.game.liftapp.icons.menu;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.WindowInsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's screen: a phone with an 80 px status bar and a 48 px navigation bar, both visible
 * unless a test hides one.
 * At SDK 35 Robolectric reports no bars through getCurrentWindowMetrics() and offers no setter.
 */
@Implements(className = "android.window.WindowMetricsController", isInAndroidSdk = false, minSdk = 34)
public class ShadowWindowMetricsController {
    static boolean keyboardShown;
    static boolean statusBarShown = true;
    static boolean navigationBarShown = true;

    @Implementation
    protected static WindowInsets getWindowInsetsFromServerForDisplay(int displayId, IBinder token, Rect bounds,
                                                                      boolean isScreenRound, int windowingMode) {
        WindowInsets.Builder builder = new WindowInsets.Builder();
        bar(builder, WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0), statusBarShown);
        bar(builder, WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48), navigationBarShown);
        bar(builder, WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600), keyboardShown);
        return builder.build();
    }

    private static void bar(WindowInsets.Builder builder, int type, Insets insets, boolean visible) {
        // A hidden bar takes no space; only the insets that ignore visibility keep its size.
        builder.setInsets(type, visible ? insets : Insets.NONE).setVisible(type, visible);
        if (type != WindowInsets.Type.ime()) builder.setInsetsIgnoringVisibility(type, insets);
    }
}
