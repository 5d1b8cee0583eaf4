/*
 * Callback contract with one hook that receives an attached Activity and one hook for cleanup.
 */
package app.boost.hook;

import android.app.Activity;

public interface ActivityCallback {

    void onCleanup();

    void onActivityAttached(Activity activity);
}
