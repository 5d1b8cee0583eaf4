/*
 * A two-valued result, OK or ERROR, returned by the initialize and release methods of
 * MediaStreamPlayer.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum ErrorCode {
    OK, ERROR
}
