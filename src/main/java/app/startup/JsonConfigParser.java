/*
 * Reads a JSON text asset and looks up a boolean along a path of nested keys. readAssetText loads
 * the whole file, getJsonObject parses it and descends through every key except the last, and
 * getBoolean reads the last key from the object reached. Every failure, whether an unreadable
 * file, bad JSON, a missing path element or a non-boolean value, is logged and returned as null
 * rather than thrown.
 */
package app.startup;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigParser {
    // Walks all keys but the last and returns the object that should hold the last key.
    public static JSONObject getJsonObject(Context context, String filename, String... keys) {
        // With no keys there is no final key for getBoolean to read, so returning null here also
        // keeps getBoolean from indexing keys[-1].
        if (keys.length == 0) {
            Log.e("JsonConfigParser", "Keys array cannot be empty.");
            return null;
        }
        try {
            String jsonString = readAssetText(context, filename);
            if (jsonString == null || jsonString.isEmpty()) {
                Log.e("JsonConfigParser", "JSON file is empty or could not be read: " + filename);
                return null;
            }
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject currentObject = jsonObject;
            // For keys ("function","login","supportPolicy","defaultValue") this steps through the
            // first three and returns the supportPolicy object. getJSONObject throws JSONException
            // if a step is not an object, and the catch below turns that into null.
            for (int i = 0; i < keys.length - 1; i++) {
                String key = keys[i];
                if (currentObject.has(key)) {
                    currentObject = currentObject.getJSONObject(key);
                    continue;
                }
                Log.e("JsonConfigParser", "Key not found in path: " + key);
                return null;
            }
            return currentObject;
        } catch (IOException e) {
            Log.e("JsonConfigParser", "Error reading asset file: " + filename, e);
            return null;
        } catch (JSONException e) {
            Log.e("JsonConfigParser", "Error parsing JSON or traversing keys.", e);
            return null;
        }
    }

    /**
     * Returns null, not false, when the value is absent, so callers can tell "unset" apart from an
     * explicit false.
     */
    public static Boolean getBoolean(Context context, String filename, String... keys) {
        try {
            JSONObject parentObject = getJsonObject(context, filename, keys);
            if (parentObject != null) {
                String lastKey = keys[keys.length - 1];
                if (parentObject.has(lastKey)) {
                    // A value that is not a boolean raises JSONException, which is logged with the
                    // dotted key path; the method then returns null.
                    return Boolean.valueOf(parentObject.getBoolean(lastKey));
                }
            }
        } catch (JSONException e) {
            Log.e("JsonConfigParser", "Error getting boolean value for key path '" + String.join(".", (CharSequence[])keys) + "'", e);
        } 
        return null;
    }

    /**
     * Decodes with the platform default charset and joins lines with their line breaks dropped. An
     * asset that cannot be opened throws IOException to the caller.
     */
    public static String readAssetText(Context context, String filename) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open(filename);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    stringBuilder.append(line);
                    continue;
                }
                break;
            }
        }
        return stringBuilder.toString();
    }
}
