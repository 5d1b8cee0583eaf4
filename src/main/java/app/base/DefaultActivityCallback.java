/*
 * Implements ActivityCallback with empty methods, so using it does nothing on attach or on
 * cleanup.
 */
package app.base;

import android.app.Activity;

import app.boost.hook.ActivityCallback;

public class DefaultActivityCallback implements ActivityCallback {
    @Override
    public void onActivityAttached(Activity activity) {

    }

    @Override
    public void onCleanup() {

    }
}
