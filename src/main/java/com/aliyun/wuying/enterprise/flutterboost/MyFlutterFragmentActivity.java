/*
 * Hosts a Flutter page in a FlutterBoostFragment that runs on FlutterBoost's cached engine and
 * opens the "/login" route with the screen spec and install source as parameters. onCreate first
 * checks whether the activity is being recreated from saved state or the engine is absent; in
 * either case it relaunches MainActivity in a cleared task and ends the process, so everything
 * after that check relies on the engine being present. For the activity's lifetime a
 * FragmentChannelPlugin is registered on the engine; onDestroy removes it by class. Activity
 * results, back presses, post-resume and permission results are passed to the fragment while it is
 * set, and the other lifecycle callbacks only log with the task id.
 */
package com.aliyun.wuying.enterprise.flutterboost;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.display.DisplayHelper;
import app.plugin.FragmentChannelPlugin;

import com.aliyun.wuying.enterprise.MainActivity;
import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.sdlog.Log;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.containers.FlutterBoostFragment;
import com.idlefish.flutterboost.containers.FlutterBoostLifecycle;

import io.flutter.embedding.android.TransparencyMode;

import java.util.HashMap;
import java.util.Map;

public class MyFlutterFragmentActivity extends BaseActivity implements FlutterBoostLifecycle {
    public final String tag = "MyFlutterFragmentActivity";
    /**
     * Built once in onCreate and cleared in onDestroy; the forwarding callbacks check it for null,
     * so calls outside that window reach nothing.
     */
    public FlutterBoostFragment flutterFragment;
    /**
     * Added to the engine's plugin list in onCreate. onDestroy removes it through getClass(), so
     * it must still be non-null at that point.
     */
    public FragmentChannelPlugin engineListener = null;

    /**
     * The R.id.flutter_container view comes from the layout, so setContentView must have run
     * first, as it does in onCreate.
     */
    public final void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.flutter_container, fragment).show(fragment).commit();

        Log.i(tag, "#fragmentshow: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "#onActivityResult: " + this + "/" + this.getTaskId());
        if (flutterFragment != null) {
            flutterFragment.onActivityResult(requestCode, resultCode, data);
        }
        // The fragment sees the result before the base activity handles it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.i(tag, "#onBackPressed: " + this + "/" + this.getTaskId());
        // super.onBackPressed() is never called, so the default back handling that finishes the
        // activity does not run; the fragment decides what back does.
        if (flutterFragment != null) {
            flutterFragment.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.i(tag, "#onConfigurationChanged: " + this + " config = " + config + "/" + this.getTaskId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "#onCreate: " + "Intent " + getIntent().toString() + ", savedInstanceState:" + savedInstanceState + ", " + this + "/" + this.getTaskId() + "Engine" + (FlutterBoost.instance().getEngine() == null));
        // Example: the system kills the process and recreates this activity with a saved Bundle.
        // The app then restarts from MainActivity instead of restoring. exit(0) does not return,
        // so lines past this block run only for a fresh start with an engine.
        if (savedInstanceState != null || FlutterBoost.instance().getEngine() == null) {
            Log.i(tag, "#onCreate: Restart APK");
            Intent restartIntent = new Intent(MyFlutterFragmentActivity.this, MainActivity.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A zero enter and exit animation, so the restart shows no transition.
            overridePendingTransition(0, 0);
            startActivity(restartIntent);
            Runtime.getRuntime().exit(0);
        }
        super.onCreate(savedInstanceState);
        DisplayHelper.getInstance().applyOrientation(this);
        // Sent to the Flutter route as URL params under the keys "screen" and "installSource".
        Map<String, Object> params = new HashMap<>();
        params.put("screen", DisplayHelper.getInstance().getDisplaySpec());
        params.put("installSource", DisplayHelper.getInstance().getInstallSource(this));
        // Must run before showFragment, which adds the fragment into a container defined by this
        // layout.
        setContentView(R.layout.activity_flutter_fragment);
        if (null == flutterFragment) {
            // Attaches the cached engine to this activity and renders transparently over the
            // activity background.
            flutterFragment = new FlutterBoostFragment.CachedEngineFragmentBuilder()
                    .shouldAttachEngineToActivity(true).url("/login").urlParams(params).transparencyMode(TransparencyMode.transparent).build();
        }

        engineListener = new FragmentChannelPlugin();
        engineListener.setActivity(this);
        // The plugin is registered before the fragment is shown, so it is already on the engine
        // when the page attaches.
        FlutterBoost.instance().getEngine().getPlugins().add(engineListener);
        showFragment(flutterFragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        flutterFragment = null;
        FlutterBoost.instance().getEngine().getPlugins().remove(engineListener.getClass());
        engineListener = null;
        Log.i(tag, "#onDestroy: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls return this newest intent instead of the one that started the
        // activity.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "#onPause: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onPostResume() {
        Log.i(tag, "#onPostResume " + this + "/" + this.getTaskId());
        // The base post-resume runs before the fragment's own, reversing the order used for
        // results.
        super.onPostResume();
        if (flutterFragment != null) {
            flutterFragment.onPostResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(tag, "#onRequestPermissionsResult: " + this + "/" + this.getTaskId());
        if (flutterFragment != null) {
            flutterFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Same order as onActivityResult: the fragment first, then the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(tag, "#onRestart: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(tag, "#onRestoreInstanceState: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "#onResume: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(tag, "#onSaveInstanceState: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(tag, "#onStart: " + this + "/" + this.getTaskId());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(tag, "#onStop: " + this + "/" + this.getTaskId());
    }

    @Override
    public String dummy() {
        return "";
    }
}
