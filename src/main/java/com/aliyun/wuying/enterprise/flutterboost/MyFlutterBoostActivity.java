/*
 * A FlutterBoost host activity that forces the app language and refuses to restore itself from
 * saved state. Before the base context is attached, it reads the "current_is_english" preference
 * and applies English or Simplified Chinese to the incoming context's configuration, and also to
 * the default locale list on Android N and later. When the system recreates the activity with a
 * saved Bundle, onCreate relaunches MainActivity in a fresh task and ends the process before
 * FlutterBoost sees the state. The other lifecycle overrides log the event and delegate to the
 * superclass; resetState runs before super.onCreate and again each time the window gains focus.
 */
package com.aliyun.wuying.enterprise.flutterboost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import com.aliyun.wuying.enterprise.MainActivity;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import app.prefs.FlutterPrefsCache;
import com.aliyun.wuying.sdlog.Log;

import java.util.Locale;

public class MyFlutterBoostActivity extends FlutterBoostActivity {


    @Override
    public void attachBaseContext(Context newBase) {
        Log.i("Wuying", "attachBaseContext: Context " + newBase + " " + this);

        Context context = newBase;

        Configuration configuration = context.getResources().getConfiguration();

        Locale locale;
        // The preference defaults to false, so Simplified Chinese is used until English has been
        // chosen.
        boolean isEnglish = FlutterPrefsCache.getInstance().getBoolean("current_is_english", false);
        if (isEnglish) {
            locale = Locale.ENGLISH;
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }

        // LocaleList exists only from API 24, so older versions fall back to the single-locale
        // setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            // Setting the process-wide default as well makes locale-aware calls made outside this
            // configuration use the same language.
            LocaleList.setDefault(localeList);
            // This mutates the Configuration object taken from newBase's resources; newBase itself
            // is then passed on to the superclass.
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.i("Wuying", "#onConfigurationChanged: " + this + " config = " + config);
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        Log.i("Wuying", "#onCreate: Intent " + in.toString() + ", " + this);
        // A non-null Bundle means the system is rebuilding this activity from saved state; that
        // path is replaced by a full restart.
        if (savedInstanceState != null) {
            Log.i("Wuying", "#onCreate: Restart APK");
            Intent restartIntent = new Intent(MyFlutterBoostActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a new task and removes
            // the existing activities.
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Passing 0 for both animations suppresses the visible transition during the restart.
            overridePendingTransition(0, 0);
            startActivity(restartIntent);
            // Ending the process right after startActivity means super.onCreate is never reached
            // with the saved Bundle; the launch intent has already been handed to the system.
            Runtime.getRuntime().exit(0);
        }
        resetState();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("Wuying", "#onDestroy: " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Wuying", "#onPause: " + this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i("Wuying", "#onRestart: " + this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("Wuying","#onRestoreInstanceState: " + this);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("Wuying", "#onResume: " + this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i("Wuying", "#onSaveInstanceState: " + this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("Wuying", "#onStart: " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("Wuying", "#onStop: " + this);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("Wuying","onWindowFocusChanged: " + this + ", hasFocus: " + hasFocus);
        // resetState runs only when focus is gained, not when it is lost.
        if (hasFocus) {
            resetState();
        }
    }

    public final void resetState() {
    }
}
