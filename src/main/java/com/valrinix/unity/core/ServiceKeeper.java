/*
 * Foreground service whose only job is to stay in the foreground with an ongoing minimum-priority
 * notification on the widget's silent channel. It posts under its own id, so it never replaces the
 * widget notification, and asks to be restarted after it is killed. Destroying it removes that
 * notification.
 */
package com.valrinix.unity.core;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class ServiceKeeper extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Notification n = new NotificationCompat.Builder(this, LiveActivityService.CHANNEL_ID_SILENT)
                .setSmallIcon(R.drawable.ic_app_small)
                .setContentTitle("Game widget active")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
        startForeground(9101, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
