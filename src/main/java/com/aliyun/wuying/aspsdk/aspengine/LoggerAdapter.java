/*
 * Callback that receives one log message with its tag and LogLevel severity.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface LoggerAdapter {
    void onLogMessage(String tag, String message, LogLevel level);
}
