/*
 * The three connection states of a data channel, declared without explicit int values.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public enum DataChannelConnectState {
    DISCONNECTED, CONNECTING, CONNECTED
}
