/*
 * Receives business traces, each with a sync flag, and plain action-and-data traces.
 */
package com.aliyun.wuying.aspsdk.aspengine;

public interface IASPEngineTraceListener {
    void onSendBizTrace(String bizType, String action, String browser, int api, String data, boolean sync);

    void onSendTrace(String action, String data);
}
