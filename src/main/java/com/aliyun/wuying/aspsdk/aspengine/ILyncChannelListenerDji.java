/*
 * Callbacks delivering a channel's string and raw-byte data and its connection state.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface ILyncChannelListenerDji {
    void onReceiveStringData(String content);

    void onReceiveRawData(byte[] buffer);

    void onConnectStateChanged(boolean isConnected);
}
