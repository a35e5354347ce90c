/*
 * Callback pair announcing when the app enters the foreground or background.
 */
package com.valrinix.unity.core;

public interface AppVisibilityListener {
    void onForegrounded();
    void onBackgrounded();
}
