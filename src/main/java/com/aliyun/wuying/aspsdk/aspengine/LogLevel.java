/*
 * Log severities, declared in order from debug up to fatal, for LoggerAdapter.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum LogLevel {
    LOG_LEVEL_DEBUG, LOG_LEVEL_INFO, LOG_LEVEL_WARNING, LOG_LEVEL_ERROR, LOG_LEVEL_FATAL
}
