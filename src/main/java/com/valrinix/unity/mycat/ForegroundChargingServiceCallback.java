/*
 * Reports whether a request to start the charging foreground service succeeded.
 */
package com.valrinix.unity.mycat;

public interface ForegroundChargingServiceCallback {
    void onForegroundChargingServiceStarted(boolean isSuccess);
}
