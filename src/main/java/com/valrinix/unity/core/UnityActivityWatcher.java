/*
 * Keeps one static flag for the whole process that reports whether the activity named by
 * UNITY_ACTIVITY is between its start and stop callbacks. Only those two callbacks change it.
 */
package com.valrinix.unity.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps whether Unity's player activity is on screen: from its onActivityStarted until its
 * onActivityStopped. LiveActivityService registers it while it runs.
 */
public class UnityActivityWatcher implements Application.ActivityLifecycleCallbacks {

    private static final String UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    /**
     * volatile makes a read from any thread see the latest value, which the lifecycle callbacks
     * write on the main thread.
     */
    private static volatile boolean unityVisible = false;

    public static boolean isUnityVisible() {
        return unityVisible;
    }

    private static boolean isUnity(Activity activity) {
        // Matches the exact runtime class name, so a subclass of the player activity does not
        // count.
        return UNITY_ACTIVITY.equals(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (isUnity(activity)) unityVisible = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isUnity(activity)) unityVisible = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
