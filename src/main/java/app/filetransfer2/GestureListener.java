/*
 * Callbacks a gesture-handling component's owner implements: enable or dismiss it, check
 * visibility, report errors and messages, receive touch-down and touch-up events, and record named
 * events with parameters.
 */
package app.filetransfer2;

import android.view.MotionEvent;

import java.util.Map;

public interface GestureListener {
    void setEnabled(boolean value);

    void dismiss();

    void onError(String msg);

    boolean isVisible();

    void onTouchDown(MotionEvent event);

    void trackEvent(String eventName, Map<String, Object> params);

    void showMessage(String msg);

    void onTouchUp(MotionEvent event);
}
