/*
 * Shows the welcome layout and runs the privacy-agreement check at creation and again for each
 * re-delivered intent. Unlike MainActivity, it makes no task-root test and no display or
 * orientation changes, so every instance goes on to the check. The other callbacks only log the
 * instance and task id after deferring to the base activity.
 */
package com.aliyun.wuying.enterprise;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.base.BaseActivity;
import app.startup.PrivacyAgreementPresenter;

import com.aliyun.wuying.sdlog.Log;

public class NfcActivity extends BaseActivity {

    public final String tag = "NfcActivity";


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(tag, "onActivityResult: " + this + "/" + getTaskId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no isTaskRoot guard, so a second instance stacked in an existing task still
        // shows the layout and runs its own check.
        Log.i(tag, "#onCreate: " + getIntent() + ", " + this + "/" + getTaskId());

        // Uses the same welcome layout as MainActivity.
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
        // The new intent is stored before the log and the check, so getIntent in both returns the
        // re-delivered intent rather than the launch one.
        setIntent(intent);
        Log.i(tag, "#onNewIntent: " + getIntent() + ", " + this + "/" + getTaskId());
        // A fresh presenter is created for each delivery, as in onCreate, so each check starts
        // from this activity's current intent.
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
