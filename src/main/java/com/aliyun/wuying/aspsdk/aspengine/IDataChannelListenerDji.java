/*
 * Callbacks reporting a data channel's connection state and the byte payloads it receives.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IDataChannelListenerDji {
    void onConnectStateChanged(DataChannelConnectState state);

    void onReceiveData(byte[] bytes);

    void onGEMSystemOptimizeProgressUpdate(byte[] bytes);
}
