/*
 * Two-valued code passed to IFileTransferListener.onError: OK or ERROR.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum XferErrorCode {
    OK, ERROR
}
