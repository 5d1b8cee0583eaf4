/*
 * Two-valued result code: success or a generic error, with no detail.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum LyncErrorCode {
    LYNC_ERROR_OK, LYNC_ERROR_ERROR
}
