/*
 * Callbacks carrying the string results of a port channel's init and deinit.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IPortChannelListener {
    void onPortInit(String result);

    void onPortDeinit(String result);
}
