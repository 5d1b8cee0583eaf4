/*
 * Shows the file-sharing layout and runs the privacy-agreement check on the intent that created it
 * and again on any re-delivered intent. The other callbacks only log the instance and its task id,
 * then defer to the base activity.
 */
package com.aliyun.wuying.enterprise;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import app.startup.PrivacyAgreementPresenter;

import com.aliyun.wuying.sdlog.Log;

/**
 *  This activity is used for Fs files delegate
 */
public class FileSharingActivity extends BaseActivity {
    public final String tag = "FileSharingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The log comes before super.onCreate, so the received intent is recorded ahead of any
        // base-class setup.
        Log.i(tag, "onCreate " + this + "/" + getTaskId() + ", intent:" + getIntent());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_sharing);
        new PrivacyAgreementPresenter(this).checkPrivacyAgreement();
    }

    @Override
    public void onStop() {
        Log.i(tag, "onStop " + this + "/" + getTaskId());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy " + this + "/" + getTaskId());
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        Log.i(tag, "onRestart " + this + "/" + getTaskId());
        super.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(tag, "onNewIntent " + this + "/" + getTaskId() + ", intent:" + intent);
        super.onNewIntent(intent);

        // 设置新的intent
        setIntent(intent);
        new PrivacyAgreementPresenter(this).checkPrivacyAgreement();
    }

    @Override
    public void onPause() {
        Log.i(tag, "onPause " + this + "/" + getTaskId());
        super.onPause();
    }
}
