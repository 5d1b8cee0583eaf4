/*
 * Routes log messages either to an installed LoggerAdapter or, when none is set, straight to
 * android.util.Log at the matching level. defaultAdapter offers the same routing as an adapter
 * object, checking the installed adapter on each message and otherwise mapping levels onto Log
 * calls.
 */
package app.engine.util;

import android.util.Log;

import com.aliyun.wuying.aspsdk.aspengine.LogLevel;
import com.aliyun.wuying.aspsdk.aspengine.LoggerAdapter;

public class Logger {

    /**
     * Null means messages go to android.util.Log; set through setAdapter and read on every log
     * call.
     */
    public static LoggerAdapter adapter = null;

    public static LoggerAdapter defaultAdapter = new LoggerAdapter() {
        @Override
        public void onLogMessage(String tag, String message, LogLevel level) {
            if (getAdapter() != null) {
                getAdapter().onLogMessage(tag, message, level);
            } else {
                switch (level) {
                    case LOG_LEVEL_DEBUG:
                        Log.d(tag, message);
                        break;
                    case LOG_LEVEL_INFO:
                        Log.i(tag, message);
                        break;
                    case LOG_LEVEL_WARNING:
                        Log.w(tag, message);
                        break;
                    case LOG_LEVEL_ERROR:
                        Log.e(tag, message);
                        break;
                    // Any level outside the four handled ones is written at info level.
                    default:
                        Log.i(tag, message);
                        break;
                }
            }
        }
    };

    public static LoggerAdapter getDefaultAdapter() {
        return defaultAdapter;
    }

    public static void setAdapter(LoggerAdapter adapter) {
        Logger.adapter = adapter;
    }

    public static LoggerAdapter getAdapter() {
        return adapter;
    }

    public static void logDebug(String tag, String message) {
        // Reads the field once into a local so a concurrent setAdapter(null) between the check and
        // the call cannot cause a null dereference; each log method uses the same pattern.
        LoggerAdapter current = adapter;
        if (current != null) {
            current.onLogMessage(tag, message, LogLevel.LOG_LEVEL_DEBUG);
        } else {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        LoggerAdapter current = adapter;
        if (current != null) {
            current.onLogMessage(tag, message, LogLevel.LOG_LEVEL_INFO);
        } else {
            Log.i(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        LoggerAdapter current = adapter;
        if (current != null) {
            current.onLogMessage(tag, message, LogLevel.LOG_LEVEL_WARNING);
        } else {
            Log.w(tag, message);
        }
    }


    public static void logError(String tag, String message) {
        LoggerAdapter current = adapter;
        if (current != null) {
            current.onLogMessage(tag, message, LogLevel.LOG_LEVEL_ERROR);
        } else {
            Log.e(tag, message);
        }
    }
}
