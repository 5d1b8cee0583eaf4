/*
 * Acts as a launch activity. On creation it closes any copy that is not its task's root, refreshes
 * display settings in multi-window mode and applies orientation. It then shows the welcome layout
 * and runs the privacy-agreement check. A re-delivered intent replaces the stored one and runs the
 * same check again. The remaining callbacks only log lifecycle events with the instance and task
 * id.
 */
package com.aliyun.wuying.enterprise;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.base.BaseActivity;
import app.display.DisplayHelper;
import app.startup.PrivacyAgreementPresenter;

import com.aliyun.wuying.sdlog.Log;

public class MainActivity extends BaseActivity {

    public final String tag = "MainActivity";


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(tag, "onActivityResult: " + this + "/" + getTaskId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(tag, "#onCreate: " + getIntent() + ", " + this + "/" + getTaskId());

        // Only the task root instance stays; other instances close themselves
        if (!isTaskRoot()) {
            Log.i(tag, "#onCreate: finish myself " + this);
            finish();
            return;
        }

        // isInMultiWindowMode exists only from API 24 (N), so the version test comes first and
        // short-circuits on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
            // Passes true only in multi-window mode; the application object calls the same helper
            // with false during its own onCreate.
            DisplayHelper.getInstance().updateDisplay(getApplication(), true);
        }
        DisplayHelper.getInstance().applyOrientation(this);

        setContentView(R.layout.activity_welcome);
        new PrivacyAgreementPresenter(this).checkPrivacyAgreement();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "#onDestroy: " + this + "/" + getTaskId());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored before the log and the check, so both work on it rather than on
        // the launch intent.
        setIntent(intent);
        Log.i(tag, "#onNewIntent: " + getIntent() + ", " + this + "/" + getTaskId());

        new PrivacyAgreementPresenter(this).checkPrivacyAgreement();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(tag, "#onStart: " + this + "/" + getTaskId());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "#onResume: " + this + "/" + getTaskId());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "#onPause: " + this + "/" + getTaskId());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(tag, "#onStop: " + this + "/" + getTaskId());
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(tag, "#onRestart: " + this + "/" + getTaskId());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(tag, "#onSaveInstanceState: " + this + "/" + getTaskId());
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(tag, "#onRestoreInstanceState: " + this + "/" + getTaskId());
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        Log.i(tag, "#onConfigurationChanged: " + this + "/" + getTaskId() + " config = " + config);
    }
}
