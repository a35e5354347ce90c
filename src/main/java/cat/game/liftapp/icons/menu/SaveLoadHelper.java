package cat.game.liftapp.icons.menu;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the floating button's placement as JSON in the app's external files directory.
 */
public class SaveLoadHelper {
    private static final String TAG = "IconsMenu_SaveLoadHelper";
    public final String FILENAME = "IconsMenu_PlayerData.txt";

    private Application application;
    private PlayerData playerData;

    public SaveLoadHelper(Application application) {
        this.application = application;
    }

    public void SavePlayerData() {
        File file = new File(application.getExternalFilesDir(null), FILENAME);

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // Overwrites the whole file. playerData is only assigned in GetPlayerData, so that
            // must run before saving.
            // try-with-resources closes the stream also when the write fails.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                byte[] bytes = playerData.toJson().getBytes();
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the player data (position) from persistent storage.
     * If no saved file exists, defaults are returned.
     *
     * @return The loaded or default {@link PlayerData} object.
     */
    public PlayerData GetPlayerData() {
        // Defaults are x 0, y 200 and right side true. They are also what gets returned when the
        // file is missing.
        playerData = new PlayerData();
        playerData.ButtonPosX = 0;
        playerData.ButtonPosY = 200;

        File file = new File(application.getExternalFilesDir(null), FILENAME);
        if (!file.exists()) {
            return playerData;
        }

        try {

            FileInputStream fileInputStream = new FileInputStream(file);
            // The whole file is read in one call into a buffer sized to its length.
            byte[] bytes = new byte[(int) file.length()];

            fileInputStream.read(bytes);
            fileInputStream.close();

            String json = new String(bytes, "UTF-8");
            JSONObject jsonObject = new JSONObject(json);

            // IsOnRightSide is optional and defaults to true. The two positions are required: a
            // missing key throws, and any fields not yet read keep their defaults.
            playerData.IsOnRightSide = jsonObject.optBoolean("IsOnRightSide", true);
            playerData.ButtonPosX = jsonObject.getInt("ButtonPosX");
            playerData.ButtonPosY = jsonObject.getInt("ButtonPosY");

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return playerData;
    }

    /**
     * Data structure that holds the saved player placement data.
     * Serializable to/from JSON.
     */
    public class PlayerData {
        public int ButtonPosX;
        public int ButtonPosY;
        public boolean IsOnRightSide = true;

        /**
         * Serializes the player data into a JSON string.
         *
         * @return JSON string representation of this object.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("ButtonPosX", ButtonPosX);
                jsonObject.put("ButtonPosY", ButtonPosY);
                jsonObject.put("IsOnRightSide", IsOnRightSide);

                Log.d(TAG, "jsonObject.toString()=" + jsonObject.toString());
                return jsonObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
                // On failure the empty string is saved; it fails to parse on the next load, which
                // then falls back to the defaults.
                return "";
            }
        }
    }
}
