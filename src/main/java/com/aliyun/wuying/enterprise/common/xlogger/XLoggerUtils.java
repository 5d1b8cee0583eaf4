/*
 * A non-instantiable holder of two stateless, package-private static helpers.
 */
package com.aliyun.wuying.enterprise.common.xlogger;

import android.util.Log;

/**
 * Helpers of the file logger: null checks and the level name written in each line.
 */
final class XLoggerUtils {

    private XLoggerUtils() {
    }

    /**
     * Returns its argument so it can wrap an expression inline; null throws a NullPointerException
     * with no message.
     */
    static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    static String logLevel(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            // Any priority outside Log.VERBOSE through Log.ASSERT, for example 0 or 8, is written
            // as UNKNOWN.
            default:
                return "UNKNOWN";
        }
    }
}
