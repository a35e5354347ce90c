/*
 * Receives a deep link, copies its data URI onto the app's own launch intent, switched to
 * ACTION_VIEW, starts it as a new single-top task and finishes itself.
 */
package cat.game.liftapp.icons.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

/**
 * Proxy entry point that forwards a deeplink to the app's launch activity.
 */
public class ProxyDeeplinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or URI still launches the app, just without data.
        Uri data = getIntent() != null ? getIntent().getData() : null;

        // Any failure during lookup or start is swallowed, and finish() runs after either outcome,
        // so the proxy itself never stays open.
        try {
            PackageManager pm = getPackageManager();
            Intent launch = pm.getLaunchIntentForPackage(getPackageName());

            if (launch != null) {
                launch.setAction(Intent.ACTION_VIEW);

                if (data != null) {
                    launch.setData(data);
                }

                launch.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );

                safedk_ProxyDeeplinkActivity_startActivity_8e6ce34ca8c8d6bbc531b3c7bda537f2(this, launch);
            }
        } catch (Throwable ignored) {

        }
        finish();
    }

    /**
     * Logs through the SafeDK Logger, then starts the intent from the given activity; a null
     * intent starts nothing.
     */
    public static void safedk_ProxyDeeplinkActivity_startActivity_8e6ce34ca8c8d6bbc531b3c7bda537f2(ProxyDeeplinkActivity proxyDeeplinkActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcat/game/liftapp/icons/menu/ProxyDeeplinkActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        proxyDeeplinkActivity.startActivity(intent);
    }
}
