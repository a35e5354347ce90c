/*
 * Loads the charging settings from a JSON file named Config.txt in the app's external files
 * directory into a ConfigData. A missing file, an unreadable one, or JSON lacking any of the three
 * keys all yield null, so callers must handle null.
 */
package com.valrinix.unity.mycat;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class ConfigHelper {
    private static final String TAG = "Charging_" + ConfigHelper.class.getSimpleName();
    private Application application;
    public ConfigHelper(Application application){
        this.application = application;
    }

    public final String FILENAME = "Config.txt";
    /**
     * Inner, non-static class, so each instance needs a ConfigHelper; GetConfigData creates them.
     */
    public class ConfigData{
        public boolean OpenAppAfterChargingClose;
        public int WakeLockHoldSeconds;
        public boolean ShowCloseButton;
    }

    public ConfigData GetConfigData() {
        File file = new File(application.getExternalFilesDir(null), FILENAME);
        if(!file.exists()){
            return null;
        }
        ConfigData configData = new ConfigData();
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();

            String content = new String(buffer, "UTF-8");
            JSONObject root = new JSONObject(content);
            // getBoolean and getInt throw when a key is missing or has the wrong type, and the
            // catch turns that into null.
            configData.OpenAppAfterChargingClose = root.getBoolean("OpenAppAfterChargingClose");
            configData.WakeLockHoldSeconds = root.getInt("WakeLockHoldSeconds");
            configData.ShowCloseButton = root.getBoolean("ShowCloseButton");
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed file counts as no config, as a missing one does.
            return null;
        }
        return configData;
    }
}
