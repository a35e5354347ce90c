/*
 * Records charging-screen events, a start and a finish tagged with the action that ended it, by
 * appending each event as one JSON line to a text file in the app's external files directory. Both
 * public track methods pass an event name and an optional parameter map to trackEvent. trackEvent
 * creates the file if it is missing and writes the row built by the inner EventData class. Write
 * failures are printed as stack traces and are not thrown to the caller.
 */
package com.valrinix.unity.mycat;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles analytic events by appending them as JSON rows to a file
 */
public class AnalyticsHelper {

    /**
     * Each constant's name is stored verbatim as the action value, so renaming a constant changes
     * what gets written.
     */
    public enum ChargingFinishedAction {
        tap,
        disconnect,
        destroy,
        homeButton,
        swipe,
        closeButton
    }

    private Application application;
    public final String FILENAME = "Analytics.txt";
    private static final String TAG = "Charging_AnalyticsHelper";

    public AnalyticsHelper(Application application) {
        this.application = application;
    }

    /**
     * Sent when the charging screen starts showing
     */
    public void trackChargingStarted() {
        // A null map produces a row with only a Name key and no Parameters key.
        trackEvent("charging_started", null);
    }

    /**
     * Sent when the charging screen is not shown anymore
     */
    public void trackChargingFinished(ChargingFinishedAction action) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("action", action.toString());

        // For the swipe action, the row is
        // {"Name":"charging_finished","Parameters":{"action":"swipe"}}.
        trackEvent("charging_finished", parameters);
    }

    private void trackEvent(String eventName, Map<String, String> parameters) {

        Log.d(TAG, "eventName=" + eventName);

        // The path is rebuilt on every call, so no stream or file handle is kept between events.
        File file = new File(application.getExternalFilesDir(null), FILENAME);
        Log.d(TAG, "file.getAbsolutePath()=" + file.getAbsolutePath());
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode keeps earlier rows, so each call adds exactly one line to the file.
            // try-with-resources closes the stream also when the write fails.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                EventData eventData = new EventData(eventName, parameters);
                // The trailing newline keeps each event on its own line, and getBytes uses the
                // platform default charset.
                String eventDataString = eventData.toJson() + "\n";
                Log.d(TAG, "eventDataRow=" + eventDataString);
                fos.write(eventDataString.getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class EventData {
        private String name;
        private Map<String, String> parameters;

        public EventData(String name, Map<String, String> parameters) {
            this.name = name;
            this.parameters = parameters;
        }

        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Name", name);
                if (parameters != null) {
                    JSONObject jsonParameters = new JSONObject(parameters);
                    jsonObject.put("Parameters", jsonParameters);
                }
                Log.d(TAG, "jsonObject.toString()=" + jsonObject.toString());
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // trackEvent still appends a newline to this empty string, so a JSON failure writes a
            // blank line.
            return "";
        }
    }
}
