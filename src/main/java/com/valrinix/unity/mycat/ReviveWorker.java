/*
 * WorkManager worker that, each time it runs, starts ChargingForegroundService as a foreground
 * service from the application context. It reports success without checking whether the start took
 * effect.
 */
package com.valrinix.unity.mycat;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ReviveWorker extends Worker {
    public ReviveWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }
    @NonNull @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ChargingForegroundService.class));
        return Result.success();
    }
}
