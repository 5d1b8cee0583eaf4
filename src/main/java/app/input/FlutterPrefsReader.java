package app.input;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.cloud.support.ConfigProvider;

/**
 * Config hook of the cloud SDK: reads the values the Dart side stores in its shared preferences
 * ("FlutterSharedPreferences", keys prefixed "flutter.").
 */
public class FlutterPrefsReader implements ConfigProvider {
    private final SharedPreferences prefs;

    public FlutterPrefsReader(Activity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public String getValue(String key) {
        Object value = prefs.getAll().get("flutter." + key);
        return value == null ? null : value.toString();
    }
}
