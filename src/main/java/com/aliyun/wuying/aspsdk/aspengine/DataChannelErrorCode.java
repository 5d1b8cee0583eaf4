/*
 * The data channel result codes: OK, ERR_GENERAL or ERR_NOT_CONNECTED.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum DataChannelErrorCode {
    OK, ERR_GENERAL, ERR_NOT_CONNECTED
}
